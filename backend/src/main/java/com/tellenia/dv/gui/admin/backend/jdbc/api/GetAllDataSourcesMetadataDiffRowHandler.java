/*
 * Turns one metadata-diff row into 21 typed arguments. The concrete processRow(ResultSet) reads
 * each column by name and calls the abstract wide processRow, whose parameter order matches the
 * reads below, so subclasses implement only the wide method.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class GetAllDataSourcesMetadataDiffRowHandler implements IRowProcessor{

    /**
     * Arguments are positional and neighbours often share a type (seven Booleans in a row, three
     * Integers at the end). A swapped order therefore still compiles, so implementers must keep
     * exactly this sequence.
     */
    public abstract void processRow(String action, String schemaName, String tableName, String name, String dataType, Integer scale, Integer length, Boolean isLengthFixed, Boolean supportsSelect, Boolean supportsUpdates, Boolean isCaseSensitive, Boolean isSigned, Boolean isCurrency, Boolean isAutoIncremented, String nullType, String minRange, String maxRange, String defaultValue, Integer precision, Integer charOctetLength, Integer radix);

    public void processRow(ResultSet rs) throws SQLException {
        String action = rs.getString("action");
        String schemaName = rs.getString("SchemaName");
        String tableName = rs.getString("TableName");
        String name = rs.getString("Name");
        String dataType = rs.getString("DataType");
        // getInt returns 0 for SQL NULL, so scale, length, precision, charOctetLength and radix
        // are never null, and a missing value is indistinguishable from a real 0.
        Integer scale = rs.getInt("Scale");
        Integer length = rs.getInt("Length");
        // getBoolean returns false for SQL NULL, so an unknown flag reads the same as false.
        Boolean isLengthFixed = rs.getBoolean("IsLengthFixed");
        Boolean supportsSelect = rs.getBoolean("SupportsSelect");
        Boolean supportsUpdates = rs.getBoolean("SupportsUpdates");
        Boolean isCaseSensitive = rs.getBoolean("IsCaseSensitive");
        Boolean isSigned = rs.getBoolean("IsSigned");
        Boolean isCurrency = rs.getBoolean("IsCurrency");
        Boolean isAutoIncremented = rs.getBoolean("IsAutoIncremented");
        // String columns, including the range and default values, pass SQL NULL through as null.
        String nullType = rs.getString("NullType");
        String minRange = rs.getString("MinRange");
        String maxRange = rs.getString("MaxRange");
        String defaultValue = rs.getString("DefaultValue");
        Integer precision = rs.getInt("Precision");
        Integer charOctetLength = rs.getInt("CharOctetLength");
        Integer radix = rs.getInt("Radix");
        processRow(action, schemaName, tableName, name, dataType, scale, length, isLengthFixed, supportsSelect, supportsUpdates, isCaseSensitive, isSigned, isCurrency, isAutoIncremented, nullType, minRange, maxRange, defaultValue, precision, charOctetLength, radix);
    }
}
