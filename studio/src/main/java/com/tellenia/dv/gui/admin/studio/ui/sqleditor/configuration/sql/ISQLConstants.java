/*
 * Holds the SQL keywords CREATE, VIRTUAL, VIEW, EXPLAIN, PROCEDURE and ALTER, plus ";" as the
 * statement separator, as public static strings with no behaviour.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql;

public class ISQLConstants {
	
	public static final String create_sql_keyword = "CREATE";
	public static final String virtual_sql_keyword = "VIRTUAL";
	public static final String view_sql_keyword = "VIEW";
	public static final String standard_parser_separator = ";";
	public static final String explain_sql_keyword = "EXPLAIN";
	public static final String procedure_sql_keyword = "PROCEDURE";
	public static final String alter_sql_keyword = "ALTER";

}
