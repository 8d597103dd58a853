package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import org.eclipse.swt.graphics.Image;

/**
 * A proposal whose inserted text is the replacement escaped by JDBCUtils.escape, followed by a
 * space, so typing can continue with the next token.
 */
public class SQLEscapedCompletionProposal extends SQLCompletionProposal {

	/**
	 * Construct the ICompletionProposal
	 * @param displayString
	 * @param replacementString
	 * @param offset
	 * @param length
	 */
	public SQLEscapedCompletionProposal(String displayString, String replacementString, int offset, int length) {
		super(displayString, JDBCUtils.escape(replacementString) + " ", offset, length); //$NON-NLS-1$
	}

	/**
	 * Construct the ICompletionProposal
	 * @param displayString
	 * @param replacementString
	 * @param offset
	 * @param length
	 * @param image
	 */
	public SQLEscapedCompletionProposal(String displayString, String replacementString, int offset, int length, Image image) {
		super(displayString, JDBCUtils.escape(replacementString) + " ", offset, length, image); //$NON-NLS-1$
	}

	/**
	 * @param replacementString
	 * @param offset
	 * @param length
	 */
	public SQLEscapedCompletionProposal(String replacementString, int offset, int length) {
		// Without a separate display string, the unescaped replacement is shown and the escaped
		// form is inserted.
		super(replacementString, JDBCUtils.escape(replacementString) + " ", offset, length); //$NON-NLS-1$
	}

	public SQLEscapedCompletionProposal(String replacementString, int offset, int length, Image image) {
		super(replacementString, JDBCUtils.escape(replacementString) + " ", offset, length, image); //$NON-NLS-1$
	}

}
