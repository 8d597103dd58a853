/*
 * Static helpers for building SQL text and reading JDBC results. They quote string literals and
 * identifiers, split qualified table and column names, and turn result-set cells into display
 * strings with size limits and type placeholders. They also parse comma-separated attribute
 * strings and warning markup, and close JDBC resources while ignoring errors.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

public class JDBCUtils {

	private static final String SQL_NULL = "NULL";
	private static final String DBLQUOTE_CHAR = "\"";
	private static final String X2_DBLQUOTE_CHAR = "\"\"";
	/**
	 * Display marker that getStringValue returns for SQL null, distinct from the unquoted SQL_NULL
	 * literal used in generated SQL.
	 */
	public static final String NULL = "<null>";

	/**
	 * Dispatches on runtime type and closes in argument order. Nulls and objects of other types
	 * are skipped.
	 */
	public static void safeClose(Object... objects) {

		for (Object object : objects) {

			if (object instanceof Connection) {
				safeClose((Connection) object);
			} else if (object instanceof Statement) {
				safeClose((Statement) object);
			} else if (object instanceof ResultSet) {
				safeClose((ResultSet) object);
			}
		}

	}

	public static String toSqlString(String value) {
		// Doubles embedded single quotes: O'Brien becomes 'O''Brien'. Null becomes the unquoted
		// NULL.
		return value == null ? SQL_NULL : new StringBuilder("'").append(value.replace("'", "''")).append("'").toString();
	}
	
	/**
	 * Null or empty gives NULL. Otherwise each element's toString is quoted, so [a, b] gives
	 * array('a','b'). Elements must be non-null.
	 */
	public static String toSqlStringArray(List<?> values){
		
		if(values == null || values.isEmpty()){
			return SQL_NULL;
		}
		
		List<String> sqlStringList = new ArrayList<String>();
		
		for(Object object : values){
			sqlStringList.add(JDBCUtils.toSqlString(object.toString()));
		}
		
		return new StringBuilder("array(").append(Joiner.on(",").join(sqlStringList)).append(")").toString();
	}

	/**
	 * Escape list values and convert to single comma-separated string 
	 */
    public static String toCommaSeparatedEscapedSqlString(List<?> values) {
		
		if(values == null || values.isEmpty()){
			return SQL_NULL;
		}
		
		List<String> sqlStringList = new ArrayList<String>();
		
		for(Object object : values){
			// Each value is first double-quoted as an identifier, then quoted as a string: x"y
			// becomes '"x""y"'.
			sqlStringList.add(JDBCUtils.toSqlString(JDBCUtils.escape(object.toString())));
		}
		
		return Joiner.on(",").join(sqlStringList);
	}



	public static String toSqlString(Timestamp value) {
		// Timestamp.toString already has the form yyyy-mm-dd hh:mm:ss.fffffffff, so only the outer
		// quotes are added.
		return value == null ? SQL_NULL : new StringBuilder("'").append(value.toString()).append("'").toString(); 
	}

	/**
	 * This and the two overloads below tolerate null and swallow the SQLException from close.
	 */
	public static void safeClose(Connection conn) {

		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}

	}

	public static void safeClose(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
			}
		}

	}

	public static void safeClose(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}

	}
	
	/**
	 * Reads the whole CLOB one character at a time with no size limit. Null gives null, and an
	 * IOException is rethrown as SQLException.
	 */
	public static String readClobAsString(Clob data) throws SQLException{
		  if (data == null) {
	            return null;
	        }
	        StringBuilder sb = new StringBuilder();
	        try {
	          Reader reader = data.getCharacterStream();
	          BufferedReader br = new BufferedReader(reader);

	          int b;
	          while(-1 != (b = br.read())) {
	        	  sb.append( (char)b);
	          }

	          br.close();
	        } catch (IOException e) {
	          throw new SQLException(e);
	        }
	       return sb.toString();
	}
	
	/**
	 * Always wraps the name in double quotes and doubles any inside: my"tab becomes "my""tab".
	 */
	public static String escape(String name) {
		if (name.contains(DBLQUOTE_CHAR)) {
			name = name.replace(DBLQUOTE_CHAR, X2_DBLQUOTE_CHAR);
		}
		return new StringBuilder(DBLQUOTE_CHAR).append(name).append(DBLQUOTE_CHAR).toString();

	}
	
	/**
	 * Reverses escape only when the name both starts and ends with a double quote; otherwise the
	 * name is returned unchanged.
	 */
	public static String unescape(String name) {

		if (name.endsWith(DBLQUOTE_CHAR) && name.startsWith(DBLQUOTE_CHAR)) {
			name = name.substring(1, name.length() - 1).replace(X2_DBLQUOTE_CHAR, DBLQUOTE_CHAR);
		}
		return name;
	}
	
	/**
	 * Doubles each backslash: a\b becomes a\\b.
	 */
	public static String escapeMetadaQueryLiteral(String name){
		if(name.contains("\\")){
			name = name.replace("\\", "\\\\");
		}
		return name;
	}

	/**
	 * Extract schema name from full table name
	 * @param tableFullName full table name
	 * 
	 * @return schema name
	 * @throws IllegalArgumentException if input is not full table name
	 */
	public static String getSchemaName(String tableFullName) throws IllegalArgumentException {

		if (tableFullName.indexOf(".") == -1) {
			throw new IllegalArgumentException(new StringBuilder("Full table name expected, but '").append(tableFullName).append("' provieded").toString());
		}

		// Takes the text before the first dot, so s.t.u gives s. A leading dot is accepted here
		// and gives an empty schema.
		String schemaName = tableFullName.substring(0, tableFullName.indexOf("."));

		return schemaName;

	}

	public static String createLikeLiteral(String input){
		
		// Slashes are doubled first so the slashes added for _ and % are not doubled again: 50%_a
		// becomes '%50/%/_a%'. This escaping only works where the LIKE clause declares '/' as its
		// escape character.
		String escapedContaints = input.replace("/", "//").replace("_", "/_").replace("%", "/%");
		
		return toSqlString( new StringBuilder("%").append(escapedContaints).append("%").toString());
	}

	/**
	 * Returns a new list upper-cased with the default locale and leaves the input unchanged.
	 */
	public static List<String> toUpperCase(List<String> list) {
		
		List<String> newList = new ArrayList<String>();
		for (String string : list) {
			newList.add(string.toUpperCase()) ;
		}
		return newList;
	}

	public static String getTableSimpleName(String tableFullName) {
		
		if(!isFullTableName(tableFullName)){
			throw new IllegalArgumentException(new StringBuilder("Full table name expected, but '").append(tableFullName).append("' provieded").toString());
		}
		
		// Takes everything after the first dot, so s.t.u gives t.u.
		String tableName = tableFullName.substring(tableFullName.indexOf(".") + 1);
		
		return tableName;
	}

	public static boolean isFullTableName(String tableFullName) {
		// The dot must come after index 0, so null, names without a dot and names starting with a
		// dot are rejected.
		if(tableFullName != null && tableFullName.indexOf(".") > 0){
			return true;
		}
		return false;
	}
	
	public static String getStringValue(ResultSet rs, int columnIndex, long maxFetchSize) throws SQLException{
			
		String value;
		
		// Dispatches on the JDBC type code first; only the default branch looks at the type name,
		// upper-cased so matching ignores case.
		ResultSetMetaData metaData = rs.getMetaData();
		String columnTypeName = metaData.getColumnTypeName(columnIndex).toUpperCase();
		
		int columnType = metaData.getColumnType(columnIndex);
		
		switch (columnType) {
		case Types.DECIMAL:
		case Types.NUMERIC:
			BigDecimal bigDecimal = rs.getBigDecimal(columnIndex);
			
			// Strips trailing zeros and avoids exponent form: 12.500 gives 12.5, and 1E+3 gives
			// 1000.
			value =  bigDecimal == null ? NULL :bigDecimal.stripTrailingZeros().toPlainString();
			break;
		case Types.REAL:			
		case Types.FLOAT:		{
			float f = rs.getFloat(columnIndex);
			// getFloat returns 0 for SQL null, so wasNull tells them apart.
			if(rs.wasNull()){
				value = JDBCUtils.NULL;
			}else if(!Float.isFinite(f)){
				value =	 Float.toString(f);
			}else{
				// Going through Float.toString keeps the shortest decimal, so 0.1f prints 0.1, not
				// the binary expansion. 1.0E10f prints 10000000000.
				value = new BigDecimal( Float.toString(f)).toPlainString();
			}
			break;
		}			
		case Types.DOUBLE: {
			double d = rs.getDouble(columnIndex);
			if(rs.wasNull()){
				value = JDBCUtils.NULL;
			}else if(!Double.isFinite(d)){
				value =	 Double.toString(d);
			}else{
				value = new BigDecimal( Double.toString(d)).toPlainString();
			}
			break;
		}		
		case Types.CLOB: {
			Clob clob = rs.getClob(columnIndex);
			value = rs.wasNull() ? JDBCUtils.NULL : clobToString(clob, maxFetchSize);
			break;
		}	
			
		default:
			if(columnTypeName.contains("LOB") 
					||  columnTypeName.contains("BINARY")
					||  columnTypeName.contains("OBJECT")
					||  columnTypeName.contains("GEOGRAPHY")
					||  columnTypeName.contains("GEOMETRY")){
				// Large or binary types such as BLOB show as a placeholder like <BLOB> instead of
				// their content.
				value =  new StringBuilder("<").append(columnTypeName).append(">").toString();
			}else{
				String s = rs.getString(columnIndex);
				value = rs.wasNull() || s == null ? JDBCUtils.NULL : s;	
			}
			
			break;
		}
		return value;
	}

	/**
	 * Reads 4096-char chunks until maxFetchSize is reached, so the result can overshoot: a limit
	 * of 5000 reads up to 8192 chars. If more data remains, ... is appended; with a limit of 0,
	 * any non-empty CLOB gives just .... Any exception is turned into a message string instead of
	 * being thrown.
	 */
	public static String clobToString(Clob clob, long maxFetchSize) {

		StringBuilder sb = new StringBuilder();
		try {			
			Reader reader = clob.getCharacterStream();
			BufferedReader br = new BufferedReader(reader);
			char[] b = new char[4096];			
			int size = -1;
			while(sb.length() < maxFetchSize &&-1 != (size = br.read(b))) {
				sb.append(b, 0, size);				
			}
			if(sb.length() >= maxFetchSize){
				if(br.read() > -1){
					sb.append("...");
				}
			}
			br.close();
		} catch (Exception e) {
			return new StringBuilder("Could not convert CLOB to string. Cause : ").append(e.getMessage()).toString();
		}
		return sb.toString();
	}

	public static String getSimpleColumnnames(String inputColumnString) {
		
		List<String> simpleNames = new ArrayList<String>();
		
		// Splits on commas without trimming: t.a,s.t.b gives a,b.
		for(String fullColumnName : inputColumnString.split(",")){
			simpleNames.add(toSimpleColumnName(fullColumnName));
		}
		
		return Joiner.on(",").join(simpleNames);
	}
	
	public static String toSimpleColumnName(String fullColumnName){
		// Keeps the text after the last dot. Null and unqualified names pass through.
		if(fullColumnName != null && fullColumnName.contains(".")){
			fullColumnName = fullColumnName.substring(fullColumnName.lastIndexOf(".") + 1);
		}
		return fullColumnName;
	}
	
	/**
	 * Parses a,b=2 into {a=, b=2}, keeping insertion order; a repeated key keeps its last value.
	 * Literal commas in values must be written as the text u002C.
	 */
	public static Map<String, String> attrsToMap(String attrs) {
		if (attrs == null || attrs.isEmpty()) {
			return new LinkedHashMap<String, String>();
		}

		Map<String, String> map = new LinkedHashMap<String, String>();

		for (String entry : attrs.split(",")) {
			String[] values = entry.split("=");
			String key = values[0];
			String val = getVal(values);
			map.put(key, val);
		}

		return map;
	}

	private static String getVal(String[] values) {
		// A trailing = (k=) or a second = (k=a=b) leaves a length other than 2, so the value
		// becomes empty.
		boolean valExists = values.length == 2;
		String val = valExists ? values[1] : "";

		return val.replaceAll("u002C", ","); // restore escaped commas
	}
	
	public static List<String> getWarnings(ResultSet rs, String columnName) throws SQLException{
	      
		if(!hasColumn(rs, columnName)){
			return Collections.emptyList();
		}
		
		String warStr = rs.getString(columnName);
	
		// The outer tags are matched case-sensitively. The inner pattern ignores case, spans
		// newlines and needs at least one character, so an empty warning element is skipped.
		// Entities are unescaped, so &lt; becomes <.
		if(warStr != null 
		 && warStr.startsWith("<warnings>") 
		 && warStr.endsWith("</warnings>")){
			Pattern regex = Pattern.compile("<warning>(.+?)</warning>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);	
			Matcher matcher = regex.matcher(warStr);
			
			List<String> warnings = new ArrayList<String>();
			
			while (matcher.find()) {			 
				
				String warn = matcher.group(1);				
				warn = StringEscapeUtils.unescapeXml(warn);
				warnings.add(warn);			
				
			}
			
			return warnings;
		}
		
		return Collections.emptyList();
		
	}

	
	/**
	 * Compares getColumnName exactly and case-sensitively, not the column label.
	 */
	private static boolean hasColumn(ResultSet rs, String сolumnName) throws SQLException {
	    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
	        String colName = rs.getMetaData().getColumnName(i);
	        if (colName.equals(сolumnName)){
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Joins key=value pairs in the map's key order without escaping: {a=1, b=2} with & gives
	 * a=1&b=2.
	 */
	public static String buildParametersString(Map<String, String> params, String separator) {
	    return params.keySet().stream()
	      .map(key -> key + "=" + params.get(key))
	      .collect(Collectors.joining(separator));
	}
	

}
