/*
 * Adapts the JFace formatting strategy interfaces to one BlancoSqlFormatter built per editor, so
 * each format request goes straight to that formatter.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter.BlancoSqlFormatter;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter.BlancoSqlFormatterException;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter.BlancoSqlRule;

import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.formatter.IFormattingStrategy;
import org.eclipse.jface.text.formatter.IFormattingStrategyExtension;

public class SQLFormattingStrategy implements IFormattingStrategy, IFormattingStrategyExtension {

	BlancoSqlFormatter formatter;

	public SQLFormattingStrategy(SQLEditor sourceViewer) {
		// The keyword case is set on the rule before the rule is handed to the formatter's
		// constructor.
		BlancoSqlRule rule = new BlancoSqlRule();
		rule.setKeywordCase(0);
		formatter = new BlancoSqlFormatter(rule, sourceViewer);
	}

	public void format() {
		try {
			formatter.format();
		} catch (BlancoSqlFormatterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lifecycle callbacks do nothing, so no state is kept between format calls.
	 */
	public void formatterStarts(IFormattingContext context) {
	}

	public void formatterStarts(String initialIndentation) {
	}

	/**
	 * Ignores isLineStart, indentation and positions and formats the whole content; if the
	 * formatter throws, the stack trace is printed and null is returned instead of text.
	 */
	public String format(String content, boolean isLineStart,
			String indentation, int[] positions) {
		try {
			return formatter.format(content);
		} catch (BlancoSqlFormatterException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void formatterStops() {
	}

}
