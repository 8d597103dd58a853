/*
 * A category node under a schema, covering its tables, procedures or functions. It pairs the
 * schema with a kind that is fixed at construction by the three factory methods, and labels itself
 * with the number of items of that kind.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;

public class SchemaChild {
    public enum SchemaChildType{
        TABLE,
        PROCEDURE,
        FUNCTION;

        /**
         * Procedure is checked before function, so a resource the schema reports as both is typed
         * PROCEDURE. Anything neither check matches, including unknown names, falls back to TABLE.
         */
        public static SchemaChildType getSchemaChildType(Schema schema, String resource){
            if (schema.hasProcedure(resource)){
                return PROCEDURE;
            }
            if (schema.hasFunction(resource)){
                return FUNCTION;
            }
            return TABLE;
        }
    }
    private final SchemaChildType type;
    /**
     * Not final, unlike type, so setSchema can point the node at another schema while its kind
     * stays the same.
     */
    private Schema schema;

    public static SchemaChild createProcedureChild(Schema schema) {
        return new SchemaChild(schema, SchemaChildType.PROCEDURE);
    }

    public static SchemaChild createTableChild(Schema schema) {
        return new SchemaChild(schema, SchemaChildType.TABLE);
    }

    public static SchemaChild createFunctionChild(Schema schema) {
        return new SchemaChild(schema, SchemaChildType.FUNCTION);
    }

    private SchemaChild(Schema schema, SchemaChildType type){
        this.schema = schema;
        this.type = type;
    }
    public Schema getSchema() {
        return this.schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
    public SchemaChildType getType(){
        return this.type;
    }
    @Override
    public String toString(){
        // Returns null instead of a label when no schema is set. Otherwise, for example, a
        // PROCEDURE node on a schema with 3 procedures gives "Procedures: 3".
        if (this.schema == null){
            return null;
        }
        if (this.type == SchemaChildType.PROCEDURE){
            return "Procedures: " + this.schema.getProcedures().size(); //$NON-NLS-1$
        }
        if (this.type == SchemaChildType.FUNCTION){
            return "Functions: " + this.schema.getFunctions().size(); //$NON-NLS-1$
        }
        return "Tables / views: " + this.schema.getTables().size(); //$NON-NLS-1$
    }
}
