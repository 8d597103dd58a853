package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util.JavaWordDetector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Double click in the SQL editor: right after an opening bracket or right before a closing one it
 * selects what the bracket pair encloses; anywhere else it selects the word under the caret.
 */
public class SQLDoubleClickSelector implements ITextDoubleClickStrategy {

	/** Opening brackets at even positions, each followed by its closing partner. */
	private static final String BRACKETS = "()[]{}"; //$NON-NLS-1$

	private final JavaWordDetector wordDetector = new JavaWordDetector();

	@Override
	public void doubleClicked(ITextViewer viewer) {
		int offset = viewer.getSelectedRange().x;
		IDocument document = viewer.getDocument();
		if (offset < 0 || document == null) {
			return;
		}
		try {
			if (!selectBracketContent(viewer, document, offset)) {
				selectWord(viewer, document, offset);
			}
		} catch (BadLocationException e) {
			// the document changed under the click: nothing is selected
		}
	}

	private boolean selectBracketContent(ITextViewer viewer, IDocument document, int offset) throws BadLocationException {
		if (offset > 0) {
			int index = BRACKETS.indexOf(document.getChar(offset - 1));
			// Only an opening bracket, at an even index, counts before the caret; in "f(a,b)" with
			// the caret at 2 the match is at 5 and "a,b" is selected.
			if (index >= 0 && index % 2 == 0) {
				int close = findMatch(document, offset - 1, BRACKETS.charAt(index), BRACKETS.charAt(index + 1), 1);
				if (close >= 0) {
					viewer.setSelectedRange(offset, close - offset);
					return true;
				}
			}
		}
		if (offset < document.getLength()) {
			int index = BRACKETS.indexOf(document.getChar(offset));
			if (index >= 0 && index % 2 == 1) {
				int open = findMatch(document, offset, BRACKETS.charAt(index), BRACKETS.charAt(index - 1), -1);
				if (open >= 0) {
					// Both brackets stay outside the selection: in "(ab)" with the caret at 3,
					// open is 0 and the range is offset 1, length 2.
					viewer.setSelectedRange(open + 1, offset - open - 1);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks from the bracket at start, one step at a time, to the bracket that balances it, or
	 * returns -1 when there is none.
	 */
	private int findMatch(IDocument document, int start, char bracket, char match, int step) throws BadLocationException {
		int depth = 0;
		// Starting on the bracket itself makes depth 1 at once; only this pair's two characters
		// change the depth, so other bracket kinds are ignored, and depth drops only when c is the
		// match.
		for (int i = start; i >= 0 && i < document.getLength(); i += step) {
			char c = document.getChar(i);
			if (c == bracket) {
				depth++;
			} else if (c == match && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	private void selectWord(ITextViewer viewer, IDocument document, int offset) throws BadLocationException {
		int start = offset;
		while (start > 0 && wordDetector.isWordPart(document.getChar(start - 1))) {
			start--;
		}
		int end = offset;
		while (end < document.getLength() && wordDetector.isWordPart(document.getChar(end))) {
			end++;
		}
		// On a character that is no word part nothing is selected and the viewer keeps its range.
		if (end > start) {
			viewer.setSelectedRange(start, end - start);
		}
	}
}
