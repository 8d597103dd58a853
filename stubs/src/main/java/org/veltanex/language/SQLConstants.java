// Stand-in for the server engine's org.veltanex.language.SQLConstants (not served by any registry): the
// words and characters of its SQL, by the kind of highlighting rule they belong to.
package org.veltanex.language;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SQLConstants {

	public enum RuleType {
		COMMENT, STRING, PARENTHESIS, SQUARE_BRACKET, CURLY_BRACE, INFIX_FUNCTION, KEYWORD, FUNCTION, TYPE, CONSTANT
	}

	private static final Map<RuleType, Set<String>> WORD_RULES = new EnumMap<>(RuleType.class);

	static {
		put(RuleType.COMMENT, "--");
		put(RuleType.STRING, "'", "\"");
		put(RuleType.PARENTHESIS, "(", ")");
		put(RuleType.SQUARE_BRACKET, "[", "]");
		put(RuleType.CURLY_BRACE, "{", "}");
		put(RuleType.INFIX_FUNCTION, "+", "-", "*", "/", "||", "=", "<", ">", "!=");
		put(RuleType.KEYWORD, "ALL", "ALTER", "AND", "ANY", "ARRAY", "AS", "ASC", "BEGIN", "BETWEEN", "BREAK", "BY",
				"CALL", "CASE", "CONSTRAINT", "CONTINUE", "CREATE", "CROSS", "DECLARE", "DEFAULT", "DELETE", "DESC",
				"DISTINCT", "DROP", "ELSE", "END", "ERROR", "ESCAPE", "EXCEPT", "EXEC", "EXECUTE", "EXISTS",
				"FETCH", "FIRST", "FOR", "FOREIGN", "FROM", "FULL", "FUNCTION", "GLOBAL", "GRANT", "GROUP", "HAVING",
				"IF", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE",
				"LIMIT", "LOCAL", "LOOP", "MERGE", "NEXT", "NOT", "OFFSET", "ON", "OPTION", "OPTIONS", "OR", "ORDER",
				"OUT", "INOUT", "OUTER", "OVER", "PARTITION", "PRIMARY", "PROCEDURE", "RAISE", "REFERENCES", "RETURN",
				"RETURNS", "REVOKE", "RIGHT", "ROW", "ROWS", "SELECT", "SET", "SIMILAR", "TABLE", "TEMPORARY", "THEN",
				"TO", "UNION", "UNIQUE", "UPDATE", "UPSERT", "USING", "VALUES", "VIEW", "VIRTUAL", "WHEN", "WHERE",
				"WHILE", "WITH", "WITHOUT");
		put(RuleType.FUNCTION, "ABS", "AVG", "CAST", "CEILING", "COALESCE", "CONCAT", "CONVERT", "COUNT", "CURDATE",
				"CURTIME", "DAYNAME", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "EXP", "EXTRACT", "FLOOR", "FORMATDATE",
				"FORMATTIMESTAMP", "HOUR", "IFNULL", "INITCAP", "LCASE", "LENGTH", "LOCATE", "LOG", "LOWER", "LPAD",
				"LTRIM", "MAX", "MIN", "MINUTE", "MOD", "MONTH", "MONTHNAME", "NOW", "NULLIF", "NVL", "PARSEDATE",
				"PARSETIMESTAMP", "POWER", "QUARTER", "RAND", "REPEAT", "REPLACE", "ROUND", "ROW_NUMBER", "RANK",
				"RPAD", "RTRIM", "SECOND", "SIGN", "SQRT", "SUBSTRING", "SUM", "TIMESTAMPADD", "TIMESTAMPDIFF",
				"TRIM", "TRUNCATE", "UCASE", "UPPER", "WEEK", "XMLPARSE", "YEAR");
		put(RuleType.TYPE, "BIGDECIMAL", "BIGINT", "BIGINTEGER", "BLOB", "BOOLEAN", "BYTE", "CHAR", "CLOB", "DATE",
				"DECIMAL", "DOUBLE", "FLOAT", "INTEGER", "LONG", "OBJECT", "REAL", "SHORT", "SMALLINT", "STRING",
				"TIME", "TIMESTAMP", "TINYINT", "VARBINARY", "VARCHAR", "XML");
		put(RuleType.CONSTANT, "TRUE", "FALSE", "NULL", "UNKNOWN");
	}

	private static void put(RuleType type, String... words) {
		WORD_RULES.put(type, Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(words))));
	}

	public static Map<RuleType, Set<String>> getAllWordRules() {
		return Collections.unmodifiableMap(WORD_RULES);
	}
}
