/*
 * Holds one column of an XML table definition: name, data type, default value, path, an ordinality
 * flag, and optional precision, scale and date-time format overrides that fall back to the data
 * type's defaults when null. toString renders the column declaration, and getSelectClause renders
 * the expression used to select the column, qualified by the table name. Setters fire events
 * through DomainModel, which revalidates.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;

import java.beans.PropertyChangeEvent;

/**
 * The <code>XmlColumnDefinition</code> class represents a column definition in the XML table definition.
 */
public class XmlColumnDefinition extends DomainModel {

    public static final String NAME_PROPERTY = "name"; //$NON-NLS-1$

    public static final String DATATYPE_PROPERTY = "dataType"; //$NON-NLS-1$

    public static final String DEFAULT_VALUE_PROPERTY = "defaultValue"; //$NON-NLS-1$

    public static final String PATH_PROPERTY = "path"; //$NON-NLS-1$

    public static final String FOR_ORDINALITY_PROPERTY = "forOrdinality"; //$NON-NLS-1$

    public static final String PRECISION_PROPERTY = "precision"; //$NON-NLS-1$

    public static final String SCALE_PROPERTY = "scale"; //$NON-NLS-1$

    public static final String DATE_TIME_FORMAT_PROPERTY = "dateTimeFormat"; //$NON-NLS-1$

    private String name;

    private DataType dataType;

    private String defaultValue;

    private String path;

    private final boolean forOrdinality;

    private Integer precision;

    private Integer scale;

    /**
     * Used only as the qualifier in getSelectClause, and it has no setter.
     */
    private String xmlTableName;

    private String dateTimeFormat;

    /**
     * Precision, scale and date-time format start null, so their getters return the data type's
     * defaults until they are set.
     */
    protected XmlColumnDefinition( String xmlTableName,
                                   String name,
                                   DataType datatype,
                                   String defaultValue,
                                   String path,
                                   boolean forOrdinality ) {
        super();
        this.xmlTableName = xmlTableName;
        this.name = name;
        this.dataType = datatype;
        this.defaultValue = defaultValue;
        this.path = path;
        this.forOrdinality = forOrdinality;
    }

    /**
     * @return the type
     */
    public DataType getDataType() {
        return this.dataType;
    }

    public String getDateTimeFormat() {
        return this.dateTimeFormat == null ? this.dataType.getDateTimeFormat() : this.dateTimeFormat;
    }

    /**
     * @return the default value
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return the precision
     */
    public Integer getPrecision() {
        return this.precision == null ? this.dataType.getPrecision() : this.precision;
    }

    /**
     * @return the scale
     */
    public Integer getScale() {
        return this.scale == null ? this.dataType.getScale() : this.scale;
    }

    /**
     * Checks in order. A custom date-time format on DATE, TIME or TIMESTAMP wins and parses the
     * column text as PARSEDATE(<table>.<name>, <format literal>) AS <name>. Otherwise a CAST is
     * added when precision or scale differ from the type defaults, or when an ordinality column is
     * not INTEGER. Otherwise the bare qualified name is returned, with no alias.
     */
    public String getSelectClause() {
        // Escape the components of the SELECT clause as they may be reserved words
        String sqlFullName = new StringBuilder().append(JDBCUtils.escape(xmlTableName)).append(".").append(JDBCUtils.escape(name)).toString(); //$NON-NLS-1$
        String simpleSqlName = JDBCUtils.escape(name);
        if (isDateTimeWithCustomFormat()) {
            String dateTimeFormat = JDBCUtils.toSqlString(getDateTimeFormat());
            switch (this.getDataType()) {
                case DATE:
                    return String.format("PARSEDATE(%s,%s) AS %s", sqlFullName, dateTimeFormat, simpleSqlName); //$NON-NLS-1$
                case TIME:
                    return String.format("PARSETIME(%s,%s) AS %s", sqlFullName, dateTimeFormat, simpleSqlName); //$NON-NLS-1$
                case TIMESTAMP:
                    return String.format("PARSETIMESTAMP(%s,%s) AS %s", sqlFullName, dateTimeFormat, simpleSqlName); //$NON-NLS-1$
                // Other types with a custom format fall through to the CAST check.
                default:
                    break;
            }
        }
        if (isCastRequired()) {
            // Precision and scale appear only if the data type defines defaults for them, giving
            // "(p,s)", "(p)" or nothing after the type name.
            if (isPrecisionSetable() && isScaleSetable()) {
                return String.format("CAST(%s as %s(%d,%d)) AS %s", sqlFullName, this.dataType.name(), getPrecision(), getScale(), simpleSqlName); //$NON-NLS-1$
            } else if (isPrecisionSetable()) {
                return String.format("CAST(%s as %s(%d)) AS %s", sqlFullName, this.dataType.name(), getPrecision(), simpleSqlName); //$NON-NLS-1$
            } else {
                return String.format("CAST(%s as %s) AS %s", sqlFullName, this.dataType.name(), simpleSqlName); //$NON-NLS-1$
            }
        }
        return sqlFullName;
    }

    /**
     * A type accepts a format only when it defines a default one. isPrecisionSetable and
     * isScaleSetable apply the same rule to precision and scale.
     */
    public boolean isDateTimeFormatSetable() {
        if (this.dataType.getDateTimeFormat() != null) return true;
        return false;
    }

    public boolean isDefaultDateTimeFormat() {
        // An empty format, or one equal to the type's default, counts as default, so it triggers
        // neither a PARSE call nor a STRING declaration.
        if (this.dateTimeFormat == null || this.dateTimeFormat.isEmpty() || this.dateTimeFormat.equals(this.dataType.getDateTimeFormat())) {
            return true;
        }
        return false;
    }

    public boolean isDefaultPrecision() {
        if (this.precision == null || this.precision.equals(this.dataType.getPrecision())) {
            return true;
        }
        return false;
    }

    public boolean isDefaultScale() {
        if (this.scale == null || this.scale.equals(this.dataType.getScale())) {
            return true;
        }
        return false;
    }

    /**
     * @return <code>true</code> if this column is a FOR ORDINALITY column.
     */
    public boolean isForOrdinality() {
        return this.forOrdinality;
    }

    public boolean isPrecisionSetable() {
        if (this.dataType.getPrecision() != null) return true;
        return false;
    }

    public boolean isScaleSetable() {
        if (this.dataType.getScale() != null) return true;
        return false;
    }

    /**
     * @param type the type to set
     */
    public void setDataType( DataType type ) {
        DataType oldDataType = this.dataType;
        this.dataType = type;
        // The type is assigned before the resets so their setable checks use the new type. Each
        // reset passes, because a non-null default implies setable, and each one fires its own
        // event and revalidation.
        firePropertyChange(new PropertyChangeEvent(this, DATATYPE_PROPERTY, oldDataType, type));
        setPrecision(type.getPrecision());
        setScale(type.getScale());
        setDateTimeFormat(type.getDateTimeFormat());
    }

    public void setDateTimeFormat( String dateTimeFormat ) {
        // Null clears the override and is always allowed. A non-null value throws unless the
        // current data type has a default format. Precision and scale follow the same rule.
        if (dateTimeFormat != null && !isDateTimeFormatSetable())
            throw new UnsupportedOperationException(new StringBuilder("Can't set date/time format for the ").append(this.dataType).append(" data type.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        this.dateTimeFormat = dateTimeFormat;
        // The event has no old value, and its new value is the effective format after fallback.
        firePropertyChange(new PropertyChangeEvent(this, DATE_TIME_FORMAT_PROPERTY, null, this.getDateTimeFormat()));
    }

    /**
     * @param defaultValue the default value to set
     */
    public void setDefaultValue( String defaultValue ) {
        String oldDefaultValue = this.defaultValue;
        this.defaultValue = defaultValue;
        firePropertyChange(new PropertyChangeEvent(this, DEFAULT_VALUE_PROPERTY, oldDefaultValue, defaultValue));
    }

    /**
     * @param name the name to set
     */
    public void setName( String name ) {
        String oldName = this.name;
        this.name = name;
        firePropertyChange(new PropertyChangeEvent(this, NAME_PROPERTY, oldName, name));
    }

    /**
     * @param path the path to set
     */
    public void setPath( String path ) {
        String oldPath = this.path;
        this.path = path;
        firePropertyChange(new PropertyChangeEvent(this, PATH_PROPERTY, oldPath, path));
    }

    /**
     * @param precision the precision to set
     */
    public void setPrecision( Integer precision ) {
        if (precision != null && !isPrecisionSetable())
            throw new UnsupportedOperationException(new StringBuilder("Can't set precision for the ").append(this.dataType).append(" data type.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        this.precision = precision;
        firePropertyChange(new PropertyChangeEvent(this, PRECISION_PROPERTY, null, this.getPrecision()));
    }

    /**
     * @param scale the scale to set
     */
    public void setScale( Integer scale ) {
        if (scale != null && !isScaleSetable())
            throw new UnsupportedOperationException(new StringBuilder("Can't set scale for the ").append(this.dataType).append(" data type.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        this.scale = scale;
        firePropertyChange(new PropertyChangeEvent(this, SCALE_PROPERTY, null, this.getScale()));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (this.forOrdinality) {
            return new StringBuilder().append(JDBCUtils.escape(this.name)).append(" FOR ORDINALITY").toString(); //$NON-NLS-1$
        }

        String value = this.defaultValue;
        // A column with a custom date-time format is declared STRING so the raw text is extracted,
        // and getSelectClause then parses that text with the format.
        DataType actualDataType = isDateTimeWithCustomFormat() ? DataType.STRING : getDataType();
        // Defaults are quoted through JDBCUtils.toSqlString for STRING-declared and CHAR columns,
        // while other types are inserted as given.
        if (actualDataType.equals(DataType.STRING) || this.dataType.equals(DataType.CHAR)) {
            value = JDBCUtils.toSqlString(value);
        }
        // The third slot is either empty or " DEFAULT " plus the value, so an empty defaultValue
        // leaves a double space before PATH.
        return String.format("%s %s %s PATH %s", //$NON-NLS-1$
                             JDBCUtils.escape(this.name),
                             actualDataType.name(),
                             this.defaultValue.isEmpty() ? "" : new StringBuilder(" DEFAULT ").append(value).toString(), //$NON-NLS-1$ //$NON-NLS-2$
                             JDBCUtils.toSqlString(this.path));
    }

    private boolean isCastRequired() {
        // An ordinality column whose type is no longer INTEGER is always cast, even with default
        // precision and scale.
        boolean forceCast = this.forOrdinality && this.dataType != DataType.INTEGER;
        if (isDefaultPrecision() && isDefaultScale() && !forceCast) {
            return false;
        }
        return true;
    }

    private boolean isDateTimeWithCustomFormat() {
        if (isDateTimeFormatSetable() && !isDefaultDateTimeFormat()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel#validateInternal()
     */
    @Override
    protected boolean validateInternal() {
        // Each failed rule adds its own message, so a non-ordinality column with an empty name and
        // an empty path reports two errors. Ordinality columns need no path.
        boolean valid = true;

        if (this.name.isEmpty()) {
            addValidationError("Column name is empty"); //$NON-NLS-1$
            valid = false;
        }

        if (!this.forOrdinality && this.path.isEmpty()) {
            addValidationError("Column path is empty"); //$NON-NLS-1$
            valid = false;
        }

        return valid;
    }

}
