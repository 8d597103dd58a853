/*
 * Column data types, each with an optional precision and scale or a date-time pattern; the getters
 * return null for whatever a constant does not set.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

public enum DataType {
    STRING(4000),
    CHAR,
    BOOLEAN,
    BYTE,
    SHORT,
    INTEGER,
    LONG,
    BIGINTEGER(Integer.MAX_VALUE),
    FLOAT,
    DOUBLE,
    /**
     * Precision comes first, then scale: precision Integer.MAX_VALUE and scale 32767.
     */
    BIGDECIMAL(Integer.MAX_VALUE, 32767),
    /**
     * Date-time constants set only the pattern, leaving precision and scale null.
     */
    DATE("yyyy-MM-dd"),
    TIME("HH:mm:ss"),
    TIMESTAMP("yyyy-MM-dd HH:mm:ss.SSS");
    
    private Integer scale;
    private Integer precision;
    
    private String dateTimeFormat;
    
    private DataType() {
        this(null, null);
    }
    
    private DataType(Integer precision) {
        this(precision, null);
    }
    
    /**
     * The arguments are precision and then scale, the reverse of the field declaration order.
     */
    private DataType(Integer precision, Integer scale) {
        this.precision = precision;
        this.scale = scale;
    }
    
    private DataType(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
    
    public Integer getPrecision() {
        return precision;
    }
    
    public Integer getScale() {
        return scale;
    }
    
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }
}
