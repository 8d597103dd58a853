/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package com.tellenia.dv.gui.admin.backend.utils;

public class NamespaceOverrideException extends Exception {

	private static final long serialVersionUID = 1L;

	public NamespaceOverrideException(String message) {
        super(message);
    }
}
