/*
 * Tells whether the backend's data warehouse schema uses the Redshift translator. A missing schema
 * or a BackEndException both count as "no".
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;

public class DatasourceTypeSelectorUtils {
    
    public static boolean isRedshiftDWH(IBackEnd backEnd) {
        try {
            Schema dwhSchema = backEnd.getSchemaService().getDwhSchema();
            if (dwhSchema == null) {
                return false;
            }
            String dwhTranslator = dwhSchema.getTranslatorName();
            // The comparison ignores case, and a null translator name gives false.
            return Datasource.REDSHIFT.getTranslatorName().equalsIgnoreCase(dwhTranslator);
         } catch (BackEndException e) {
             return false;
         }
    }

}
