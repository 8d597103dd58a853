/*
 * Looks up editor messages by key in a resource bundle loaded once at class initialization; a
 * missing key does not throw but comes back wrapped, so "Title" gives "!Title!".
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Contains externalized messages.
 */
public class SQLEditorMessages {

	private static final String RESOURCE_BUNDLE= "org.eclipse.ui.examples.javaeditor.SQLEditorMessages"; //$NON-NLS-1$
	
	private static ResourceBundle fgResourceBundle= ResourceBundle.getBundle(RESOURCE_BUNDLE);
	
	private SQLEditorMessages() {
	}
	
	
	public static String getString(String key) {
		try {
			return fgResourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
