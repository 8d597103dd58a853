/*
 * Defines the annotation type used to mark SQL parse errors in the editor, with the error text as
 * its message and red as the error colour.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.RGB;

public class ErrorAnnotation extends Annotation {

	public static String ERROR_TYPE = "error.type"; //$NON-NLS-1$
	public static String ERROR_STRATEGY = "error.strat"; //$NON-NLS-1$

	public static final RGB ERROR_RGB = new RGB(255, 0, 0);

	/**
	 * Both constructors make a non-persistent annotation; this one leaves the message empty.
	 */
	public ErrorAnnotation() {
		super(ERROR_TYPE, false, ""); //$NON-NLS-1$
	}

	public ErrorAnnotation(String errorMessage) {
		super(ERROR_TYPE, false, errorMessage);
	}


}
