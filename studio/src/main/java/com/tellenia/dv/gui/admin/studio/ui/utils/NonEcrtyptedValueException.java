package com.tellenia.dv.gui.admin.studio.ui.utils;

/**
 * Thrown when a stored value lacks the encryption signature, i.e. was saved unencrypted.
 */
public class NonEcrtyptedValueException extends Exception {

	/**
	 * Carries no message; the type alone signals the missing signature.
	 */
	private static final long serialVersionUID = 1L;
}
