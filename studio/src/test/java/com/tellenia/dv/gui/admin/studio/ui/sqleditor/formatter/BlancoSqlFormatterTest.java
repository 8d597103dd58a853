/*
 * Checks that BlancoSqlFormatter applies the keyword case set on a BlancoSqlRule: case 1 writes
 * keywords in lower case and case 2 capitalizes them, while identifiers keep the spelling they had
 * in the input.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BlancoSqlFormatterTest {

	@Test
	void writesKeywordsInTheRulesCase() throws Exception {
		String nl = System.lineSeparator();
		BlancoSqlRule rule = new BlancoSqlRule();
		rule.setKeywordCase(1);
		assertEquals("select" + nl + "    A" + nl + "from" + nl + "    T", new BlancoSqlFormatter(rule, null).format("SELECT A FROM T"));
		rule.setKeywordCase(2);
		assertEquals("Select" + nl + "    a" + nl + "From" + nl + "    t", new BlancoSqlFormatter(rule, null).format("Select a From t"));
	}
}
