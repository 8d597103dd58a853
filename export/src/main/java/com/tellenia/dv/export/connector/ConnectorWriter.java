/*
 * Formats modular connector deploy statements into the builder inherited from AbstractWriter.
 */
package com.tellenia.dv.export.connector;

import com.tellenia.dv.export.utils.AbstractWriter;

public class ConnectorWriter extends AbstractWriter {
    /**
     * The single %s receives the connector name as given, between the single quotes, and OPTION
     * $NOFAIL is part of every emitted call.
     */
    private static final String STMT = "call SYSADMIN.deployModularConnector(\n    \"name\" => '%s',\n \t\"deploy\" => true\n) OPTION $NOFAIL";

    public ConnectorWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    public void printHeader() {
        printComment("Exported modular connectors");
    }

    public void printDeployConnector(String connector) {
        printFormatStatement(STMT, connector);
    }
}
