/*
 * Schema viewer settings that keep the inherited values but always turn cardinality display off.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.ds;

import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;

public class ProcedureSchemaViewerSettings extends SchemaViewerSettings {

    @Override
    public boolean getShowCardinality() {
        return false;
    }

}
