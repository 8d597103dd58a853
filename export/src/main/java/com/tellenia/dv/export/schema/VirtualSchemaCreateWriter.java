/*
 * Writes view, procedure and function definitions as plain statements exactly as received, with no
 * SYSADMIN wrapper, by overriding the print hooks of VirtualSchemaWriter.
 */
package com.tellenia.dv.export.schema;

/**
 * Write CREATE statements
 */
public class VirtualSchemaCreateWriter extends VirtualSchemaWriter {

    public VirtualSchemaCreateWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    @Override
    public void printImportView(String definition) {
        printStatement(definition);
    }

    @Override
    public void printImportProcedure(String proc) {
        printStatement(proc);
    }
    
    @Override
    public void printImportFunction(String proc) {
        printStatement(proc);
    }
}
