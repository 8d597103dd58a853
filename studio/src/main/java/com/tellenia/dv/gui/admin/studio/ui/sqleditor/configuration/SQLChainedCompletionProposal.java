package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Completion proposal that reopens the completion proposals after being applied.
 */
public class SQLChainedCompletionProposal extends SQLCompletionProposal {

	/**
	 * May be null; getSelection then skips the caret move and the popup reopen.
	 */
	private SQLEditor sourceViewer;

	public SQLChainedCompletionProposal(String displayString, String replacementString, int offset, int length,
			SQLEditor sourceViewer) {
		super(displayString, replacementString, offset, length);
		this.sourceViewer = sourceViewer;
	}

    /**
     * @param displayString
     * @param replacementString
     * @param offset
     * @param length
     * @param sourceViewer
     * @param icon
     */
    public SQLChainedCompletionProposal(String displayString, String replacementString, int offset, int length, SQLEditor sourceViewer, Image icon) {
        super(displayString, replacementString, offset, length, icon);
        this.sourceViewer = sourceViewer;
    }

	/**
	 * @param replacementString
	 * @param offset
	 * @param length
	 */
	public SQLChainedCompletionProposal(String replacementString, int offset, int length, SQLEditor sourceViewer) {
		// The replacement text doubles as the display string.
		super(replacementString, replacementString, offset, length);
		this.sourceViewer = sourceViewer;
	}

    /**
     * @param replacementString
     * @param offset
     * @param length
     * @param sourceViewer
     * @param icon
     */
    public SQLChainedCompletionProposal(String replacementString, int offset, int length, SQLEditor sourceViewer, Image icon) {
        super(replacementString, replacementString, offset, length, icon);
        this.sourceViewer = sourceViewer;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getSelection(org.eclipse.jface.text.IDocument)
	 */
	@Override
	public Point getSelection(IDocument document) {
		if (sourceViewer != null) {
			// Places the caret right after the inserted text before the proposals are reopened, so
			// the next completion starts from there.
			sourceViewer.getTextWidget().setCaretOffset(getOffset() + getReplacementString().length());
			sourceViewer.showCompletionPropossals();
		}
		// Returning null leaves the selection alone, keeping the caret set above instead of
		// letting the viewer apply its own.
		return null;
	}

}
