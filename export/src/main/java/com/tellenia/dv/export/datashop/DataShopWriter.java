/*
 * Writes the data shop header comment and publish calls through the AbstractWriter helpers.
 */
package com.tellenia.dv.export.datashop;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class DataShopWriter extends AbstractWriter {

    public DataShopWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    public void printHeader() {
        printComment("Exported Web Business Data Shop");
    }

    public void printPublishObject(String name) {
        // The name passes through ExportJDBCUtils.toSqlString before formatting, so the %s in the
        // template has no quotes of its own, unlike the connector writer's template.
        printFormatStatement(
            "call SYSADMIN.webBusinessDataShopPublish(\"name\" => %s) OPTION $NOFAIL",
            ExportJDBCUtils.toSqlString(name));
    }
}
