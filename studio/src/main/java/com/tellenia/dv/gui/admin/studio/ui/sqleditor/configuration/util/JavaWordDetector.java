package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * A word starts and goes on as a Java identifier does: letters, digits after the first character,
 * '_' and '$'.
 */
public class JavaWordDetector implements IWordDetector {
	@Override
	public boolean isWordStart(char character) {
		// '$' and '_' can start a word and a digit cannot, so "2x" does not start one.
		return Character.isJavaIdentifierStart(character);
	}

	@Override
	public boolean isWordPart(char character) {
		return Character.isJavaIdentifierPart(character);
	}
}
