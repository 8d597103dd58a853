// Stand-in for the server engine's org.veltanex.query.parser.QueryParser (not served by any registry):
// checks the syntax of a SQL command or of view and procedure DDL with JSqlParser and reports a fault as
// a QueryParserException whose ParseException carries JSqlParser's token positions.
package org.veltanex.query.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.TokenMgrException;

import org.veltanex.api.exception.query.QueryParserException;
import org.veltanex.metadata.MetadataFactory;

public class QueryParser {

	private static final QueryParser INSTANCE = new QueryParser();
	private static final Pattern VIRTUAL = Pattern.compile("(?i)^(\\s*CREATE\\s+)VIRTUAL\\b");
	private static final Pattern POSITION = Pattern.compile("line (\\d+), column (\\d+)\\.?\\s*");
	private static final int MAX_EXPECTED = 8;

	public static QueryParser getQueryParser() {
		return INSTANCE;
	}

	public void parseCommand(String sql) throws QueryParserException {
		check(sql);
	}

	/**
	 * CREATE [VIRTUAL] VIEW / PROCEDURE text. The metadata is not needed for the syntax check; VIRTUAL,
	 * which JSqlParser does not know, is read as blanks so that the columns stay where they are.
	 */
	public void parseDDL(MetadataFactory factory, String ddl) throws QueryParserException {
		Matcher virtual = VIRTUAL.matcher(ddl);
		check(virtual.find() ? virtual.replaceFirst("$1       ") : ddl);
	}

	private void check(String sql) throws QueryParserException {
		if (sql.trim().isEmpty()) {
			return;
		}
		try {
			CCJSqlParserUtil.newParser(sql).Statements();
		} catch (net.sf.jsqlparser.parser.ParseException e) {
			Token current = copy(e.currentToken);
			Token unexpected = current != null && current.next != null ? current.next : current;
			String where = unexpected == null ? "Parsing error." : "Parsing error at line " + unexpected.beginLine
					+ ", column " + unexpected.beginColumn + ".";
			throw new QueryParserException(new ParseException(current, where + "\n" + describe(e.getMessage())));
		} catch (TokenMgrException e) {
			throw new QueryParserException(lexicalError(sql, e.getMessage()));
		}
	}

	/** JSqlParser's first line (the token found) and the tokens it expected, on one line. */
	private static String describe(String message) {
		String[] lines = message.split("\n");
		StringBuilder text = new StringBuilder(lines[0].trim());
		List<String> expected = new ArrayList<>();
		boolean inExpected = false;
		for (String line : lines) {
			if (line.startsWith("Was expecting")) {
				inExpected = true;
			} else if (inExpected && !line.trim().isEmpty()) {
				expected.add(line.trim());
			}
		}
		if (!expected.isEmpty()) {
			text.append(". Was expecting one of: ")
					.append(String.join(", ", expected.subList(0, Math.min(MAX_EXPECTED, expected.size()))))
					.append(expected.size() > MAX_EXPECTED ? ", ..." : "");
		}
		return text.toString();
	}

	/** A character the lexer cannot read: one token at its place (past the end of a line: its last character). */
	private static ParseException lexicalError(String sql, String message) {
		Matcher position = POSITION.matcher(message);
		if (!position.find()) {
			return new ParseException(null, "Lexical error.\n" + message);
		}
		int line = Integer.parseInt(position.group(1));
		int column = Integer.parseInt(position.group(2));
		String[] lines = sql.split("\n", -1);
		if (line <= lines.length) {
			column = Math.max(1, Math.min(column, lines[line - 1].length()));
		}
		return new ParseException(new Token(line, column, line, column), "Lexical error at line " + line
				+ ", column " + column + ".\n" + message.substring(position.end()).trim());
	}

	private static Token copy(net.sf.jsqlparser.parser.Token from) {
		Token first = null;
		Token last = null;
		for (net.sf.jsqlparser.parser.Token token = from; token != null; token = token.next) {
			Token copy = new Token(token.beginLine, token.beginColumn, token.endLine, token.endColumn);
			if (first == null) {
				first = copy;
			} else {
				last.next = copy;
			}
			last = copy;
		}
		return first;
	}
}
