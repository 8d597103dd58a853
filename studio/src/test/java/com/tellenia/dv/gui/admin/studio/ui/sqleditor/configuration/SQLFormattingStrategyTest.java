/*
 * Checks the SQL formatter end to end through SQLFormattingStrategy.format. Each test feeds one
 * line of SQL and compares the multi-line result, or expects null when the input cannot be read
 * whole.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The editor's formatting as SQLFormattingStrategy runs it (no editor: ";" ends a statement).
 */
class SQLFormattingStrategyTest {

	/**
	 * Every test goes through this one call: a strategy built with a null argument, then format
	 * with true, an empty string and null.
	 */
	private static String format(String sql) {
		return new SQLFormattingStrategy(null).format(sql, true, "", null);
	}

	/**
	 * Joins the expected lines with System.lineSeparator(), so the expectations match the
	 * formatter's output on any operating system.
	 */
	private static String lines(String... lines) {
		return String.join(System.lineSeparator(), lines);
	}

	@Test
	void laysOutAQueryClauseByClause() {
		assertEquals(lines("SELECT", "    a,", "    count(*) AS n", "FROM", "    t1", "    LEFT JOIN t2 ON t1.id = t2.id", "WHERE",
				"    a BETWEEN 1 AND 5", "    OR b = 'it''s'", "GROUP BY", "    a"),
				format("select a, count(*) as n from t1 left join t2 on t1.id=t2.id where a between 1 and 5 or b = 'it''s' group by a"));
	}

	@Test
	void indentsSubqueriesAndKeepsOtherBracketsOnTheLine() {
		assertEquals(lines("SELECT", "    coalesce(x, 0)", "FROM", "    t", "WHERE", "    id IN (", "        SELECT", "            id", "        FROM",
				"            u", "        WHERE", "            v = -1", "    )"),
				format("select coalesce(x,0) from t where id in (select id from u where v = -1)"));
	}

	@Test
	void keepsCommentsAndNamesAndSetsStatementsApart() {
		assertEquals(lines("-- totals", "SELECT", "    1;", "", "SELECT", "    \"select\"", "FROM", "    t"),
				format("-- totals\nselect 1; select \"select\" from t"));
	}

	@Test
	void refusesTextItCannotReadWhole() {
		// An unclosed bracket, a stray closing bracket, an unterminated string literal and an
		// unterminated block comment each make format return null rather than partial text.
		assertNull(format("select (a"));
		assertNull(format("select a)"));
		assertNull(format("select 'a"));
		assertNull(format("select /* a"));
	}
}
