/*
 * Tells the JFace rule-based scanner which characters are whitespace by deferring entirely to
 * Character.isWhitespace.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

public class JavaWhitespaceDetector implements IWhitespaceDetector {
	@Override
	public boolean isWhitespace(char character) {
		return Character.isWhitespace(character);
	}
}
