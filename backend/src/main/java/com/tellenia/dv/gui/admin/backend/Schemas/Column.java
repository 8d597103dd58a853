package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;

import java.util.Map;
import java.util.Objects;

public class Column implements Presentable {
        /**
         * Nullablility types.
         */
        public static final String NULL           = "NULL";

        /**
         * Nullablility types.
         */
        public static final String NOT_NULL       = "NOT NULL";

        /**
         * The CHAR_OCTET_LENGTH column.
         */
        private String characterOctetLength;
        /**
         * The COLUMN_SIZE column.
         */
        private Integer columnSize;
        /**
         * Unlike the string-typed metadata fields, precision and column size are Integer and may
         * be null when not set.
         */
        private Integer precision;
        /**
         * The COLUMN_DEF column.
         */
        private String defaultValue;

        /**
         * The REMARKS column.
         */
        private String description;

        /**
         * The original description.
         */
        private String originalDescription;

        /**
         * The COLUMN_NAME column.
         */
        private String name;

        /**
         * The NULLABLE column translated to show "NULL" or "NOT NULL".
         */
        private String nullable;

        /**
         * The NUM_PREC_RADIX column.
         */
        private String numericPrecisionRadix;

        /**
         * The DECIMAL_DIGITS column.
         */
        private String numericScale;

        /**
         * The ORDINAL_POSITION column.
         */
        private String ordinalPosition;

        /**
         * The table.
         */
        private Table table;

        /**
         * The TYPE_NAME column.
         */
        private String type;
        private String procedureParamType;

        private String minRange;
        private String maxRange;
        /**
         * Column statistics; the counts stay 0 until their setters are called.
         */
        private long distinctCount;
        private long nullCount;
        
        private Map<String,String> attributes;

        /**
         * Constructs a <code>Column</code>.
         *
         * @param type
         *        the column type
         * @param name
         *        the column name
         * @param attributes
         *        the attribute string, parsed into a name/value map
         */
        protected Column( String type,
                          String name,
                          String attributes ) {
            this.type = type;
            this.name = name;
            // Parses the raw attribute string once, at construction; later changes go through
            // setAttribute.
            this.attributes =  JDBCUtils.attrsToMap(attributes);
        }


        /**
         * @return the minRange
         */
        public String getMinRange()
        {
            return this.minRange;
        }


        /**
         * @param theMinRange the minRange to set
         */
        protected void setMinRange( String theMinRange )
        {
            this.minRange = theMinRange;
        }


        /**
         * @return the maxRange
         */
        public String getMaxRange()
        {
            return this.maxRange;
        }


        /**
         * @param theMaxRange the maxRange to set
         */
        protected void setMaxRange( String theMaxRange )
        {
            this.maxRange = theMaxRange;
        }


        /**
         * @return the distinctCount
         */
        public long getDistinctCount()
        {
            return this.distinctCount;
        }


        /**
         * @param theDistinctCount the distinctCount to set
         */
        protected void setDistinctCount( long theDistinctCount )
        {
            this.distinctCount = theDistinctCount;
        }


        /**
         * @return the nullCount
         */
        public long getNullCount()
        {
            return this.nullCount;
        }


        /**
         * @param theNullCount the nullCount to set
         */
        protected void setNullCount( long theNullCount )
        {
            this.nullCount = theNullCount;
        }


        /**
         * @return the precison
         */
        public Integer getPrecision()
        {
            return this.precision;
        }


        /**
         * @param thePrecison the precison to set
         */
        public void setPrecision( Integer thePrecison )
        {
            this.precision = thePrecison;
        }


        @Override
        public boolean equals( Object obj )
        {
            if ( this == obj ) {
                return true;
            }
            
            if ( obj instanceof Column ) {
                Column col = (Column) obj;
                // Equality is by table and name only: two columns with the same name in the same
                // table are equal even if type or statistics differ. Objects.equals lets both
                // tables be null; name must not be null on the other column.
                if ( Objects.equals(col.getTable(), this.table) && col.getName().equals(this.name)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * @return the characterOctetLength
         */
        public String getCharacterOctetLength() {
            return characterOctetLength;
        }

        /**
         * @return the columnSize
         */
        public Integer getColumnSize() {
            return columnSize;
        }

        /**
         * @return the defaultValue
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * @return the description
         */
        public String getDescription() {
            // Returns an empty string when no description is set, so callers need no null check.
            return (description == null ? "" : description);
        }
        /**
         * @return the original description
         */
        public String getOriginalDescription() {
            return (originalDescription == null ? "" : originalDescription);
        }

        public String getDisplayName() {
            // Table name plus column name, for example "orders.id"; "<unknown table>" replaces the
            // table part until setTable is called.
            return (table != null ? table.getName() : "<unknown table>") + "." + name;
        }

        public String getFullName() {
            // Like getDisplayName but uses the table's full name as the prefix.
            return (table != null ? table.getFullName() : "<unknown table>") + "." + name;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the nullable
         */
        public String getNullable() {
            return nullable;
        }

        /**
         * @return the numericPrecisionRadix
         */
        public String getNumericPrecisionRadix() {
            return numericPrecisionRadix;
        }

        /**
         * @return the numericScale
         */
        public String getNumericScale() {
            return numericScale;
        }

        /**
         * @return the ordinalPosition
         */
        public String getOrdinalPosition() {
            return ordinalPosition;
        }

        /**
         * @return table
         */
        public Table getTable() {
            return table;
        }

        /**
         * @return the type
         */
        public String getType() {
            return type;
        }

        @Override
        public int hashCode()
        {
            // Mirrors equals by hashing only table and name. With a null table the table term is
            // dropped, so the result is 13 times the name hash; a null name throws
            // NullPointerException.
            if ( table != null ) {
                return table.hashCode() + (13 * this.name.hashCode());
            }

            return 13 * this.name.hashCode();
        }

        /**
         * @param theCharacterOctetLength the characterOctetLength to set
         */
        public void setCharacterOctetLength( String theCharacterOctetLength ) {
            this.characterOctetLength = theCharacterOctetLength;
        }

        /**
         * @param theColumnSize the columnSize to set
         */
        public void setColumnSize( Integer theColumnSize ) {
            this.columnSize = theColumnSize;
        }

        /**
         * @param theDefaultValue the defaultValue to set
         */
        public void setDefaultValue( String theDefaultValue ) {
            this.defaultValue = theDefaultValue;
        }

        /**
         * @param theDescription the description to set
         */
        public void setDescription(String theDescription) {
            this.description = theDescription;
        }
        /**
         * @param theDescription the original description to set
         */
        public void setOriginalDescription(String theDescription) {
            this.originalDescription = theDescription;
        }

        /**
         * @param theName the name to set
         */
        public void setName(String theName) {
            // Name also feeds equals and hashCode; renaming a column held in a hash-based
            // collection has the same effect as changing its table.
            this.name = theName;
        }

        /**
         * @param theNullable the nullable to set
         */
        public void setNullable(String theNullable) {
            // Maps the driver's textual nullability to the NULL and NOT NULL constants, ignoring
            // case; any other value is stored as given. A null argument throws
            // NullPointerException.
            if ( theNullable.equalsIgnoreCase("Nullable") ) {
                theNullable = NULL;
            } else if ( theNullable.equalsIgnoreCase("No Nulls") ) {
                theNullable = NOT_NULL;
            }

            this.nullable = theNullable;
        }

        /**
         * @param theNumericPrecisionRadix the numericPrecisionRadix to set
         */
        public void setNumericPrecisionRadix(String theNumericPrecisionRadix) {
            this.numericPrecisionRadix = theNumericPrecisionRadix;
        }

        /**
         * @param theNumericScale the numericScale to set
         */
        public void setNumericScale(String theNumericScale) {
            this.numericScale = theNumericScale;
        }

        /**
         * @param theOrdinalPosition the ordinalPosition to set
         */
        public void setOrdinalPosition(String theOrdinalPosition) {
            this.ordinalPosition = theOrdinalPosition;
        }

        /**
         * @param theType the type to set
         */
        public void setType(String theType) {
            this.type = theType;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * @return the attribute by the given name
         */
        public String getAttribute(String name) {
            // Absent attributes read as an empty string rather than null, so callers cannot tell a
            // missing attribute from one set to "".
            return this.attributes.getOrDefault(name, "");
        }


        public void setAttribute( String name, String val ) {
            // Writes into the map built by JDBCUtils.attrsToMap in the constructor; the change
            // stays on this object only.
            this.attributes.put(name, val);
        }


        /**
         * Equality and hash code depend on the table, so setting it while the column sits in a
         * hash-based collection leaves the column stored under its old hash.
         */
        protected void setTable( Table table )
        {
            this.table = table;
        }


        public void setProcedureParamType( String procedureParamType )
        {
            this.procedureParamType = procedureParamType;
        }


        public String getProcedureParamType()
        {
            return procedureParamType;
        }


        @Override
        public String getPresentation()
        {
            return getName();
        }
}
