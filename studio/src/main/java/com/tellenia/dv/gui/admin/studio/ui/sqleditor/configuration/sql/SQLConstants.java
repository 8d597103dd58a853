package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql;

public class SQLConstants {

	/** The SQL string for the "ALTER" keyword */
	public static final String alter_sql_keyword = "ALTER";
	

	/** The SQL string for the "BEGIN" keyword */
	private static final String begin_sql_keyword = "BEGIN";
	
	/** The SQL string for the "CALL" keyword */
	public static final String call_sql_keyword = "CALL";
	
	/** The SQL string for the "CHECK" keyword */
	private static final String check_sql_keyword = "CHECK";

	/** The SQL string for the "COMMIT" keyword */
	public static final String commit_sql_keyword = "COMMIT";

	/** The SQL string for the "CREATE" keyword */
	public static final String create_sql_keyword = "CREATE";
	
	/** The SQL string for the "DELETE" keyword */
	private static final String delete_sql_keyword = "DELETE";
	
	/** The SQL string for the "DROP" keyword */
	private static final String drop_sql_keyword = "DROP";
	
	/** The SQL string for the "EXEC" keyword */
	public static final String exec_sql_keyword = "EXEC";

	/** The SQL string for the "EXECUTE" keyword */
	public static final String execute_sql_keyword = "EXECUTE";
	
	/** The SQL string for the "EXPLAIN" keyword */
	public static final String explain_sql_keyword = "EXPLAIN";
	
	/** The SQL string for the "FROM" keyword */
	public static final String from_sql_keyword = "FROM";
	
	/** The SQL string for the "GRANT" keyword */
	private static final String grant_sql_keyword = "GRANT";
	
	/** The SQL string for the "INDEX" keyword */
	private static final String index_sql_keyword = "INDEX";
	
	/** The SQL string for the "INSERT" keyword */
	private static final String insert_sql_keyword = "INSERT";
	
	/** The SQL string for the "UPSERT" keyword */
	private static final String upsert_sql_keyword = "UPSERT";

	
	/** The SQL string for the "JOIN" keyword */
	public static final String join_sql_keyword = "JOIN";
	
	/** The new line character */
	public static final String newline_character = "\n";
	
	/** The SQL string for the "PROCEDURE" keyword */
	public static final String procedure_sql_keyword = "PROCEDURE";
	
	/** The SQL string for the "REVOKE" keyword */
	private static final String revoke_sql_keyword = "REVOKE";
	
	/** The SQL string for the "ROLLBACK" keyword */
	public static final String rollback_sql_keyword = "ROLLBACK";
	
	/** The SQL string for the "SELECT" keyword */
	private static final String select_sql_keyword = "SELECT";
	
	/** The SQL string for the "SET" keyword */
	public static final String set_sql_keyword = "SET";
	
	/** The SQL string for the "SHOW" keyword */
	public static final String show_sql_keyword = "SHOW";

	/** The SQL string that is used to separate query statements */
	public static final String standard_parser_separator = ";";
	
	/** The SQL string for the "START" keyword */
	public static final String start_sql_keyword = "START";

	/** The SQL string for the "TABLE" keyword */
	private static final String table_sql_keyword = "TABLE";
	
	/** The SQL string for the "UPDATE" keyword */
	private static final String update_sql_keyword = "UPDATE";
	
	/** The SQL string for the "VIEW" keyword */
	public static final String view_sql_keyword = "VIEW";
	
	/** The SQL string for the "VIRTUAL" keyword */
	public static final String virtual_sql_keyword = "VIRTUAL";
	
	/** The SQL string for the "WITH" keyword usually found in common table expression queries */
	private static final String with_sql_keyword = "WITH";
	
	/** The SQL string for the "LEFT BRACKET" symbol */
	private static final String bracket_left_sql_symbol = "(";
	
	/** The SQL string for the "LEFT CURLY BRACKET" symbol */
	private static final String cbracket_left_sql_symbol = "{";
	
	
	/**
	 * Words that can start a statement, including the opening-bracket symbols.
	 */
	public static final String[] statementKeywords = {create_sql_keyword, alter_sql_keyword, drop_sql_keyword,
		index_sql_keyword, view_sql_keyword, select_sql_keyword, update_sql_keyword, delete_sql_keyword,
		insert_sql_keyword, upsert_sql_keyword, exec_sql_keyword, execute_sql_keyword, grant_sql_keyword,
		revoke_sql_keyword, check_sql_keyword, call_sql_keyword, begin_sql_keyword, table_sql_keyword, with_sql_keyword,
		bracket_left_sql_symbol, cbracket_left_sql_symbol};
	
	/**
	 * Statement words that are handled apart from those in statementKeywords.
	 */
	public static final String[] ignoreKeywords = {set_sql_keyword, show_sql_keyword, explain_sql_keyword, commit_sql_keyword,
		rollback_sql_keyword, start_sql_keyword};
}
