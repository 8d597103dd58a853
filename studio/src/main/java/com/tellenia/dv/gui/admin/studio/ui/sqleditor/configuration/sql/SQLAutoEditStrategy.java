package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;

/**
 * Typing in the SQL editor: a new line takes over the indentation of the line it breaks, and while
 * quote auto-completion is on, a quote typed after anything but a word character comes with its
 * closing partner and the caret between the two. The editor itself steps over that partner when it
 * is typed.
 */
public class SQLAutoEditStrategy implements IAutoEditStrategy {

	private final SQLEditor sqlEditor;

	public SQLAutoEditStrategy(SQLEditor sqlEditor) {
		this.sqlEditor = sqlEditor;
	}

	@Override
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		// Only plain insertions are handled; replacing a selection or a null text leaves the
		// command as it is.
		if (command.length != 0 || command.text == null) {
			return;
		}
		try {
			// Only text that is exactly one line delimiter matches, so a pasted block with
			// newlines gets no indentation.
			if (TextUtilities.equals(document.getLegalLineDelimiters(), command.text) != -1) {
				command.text += getIndentation(document, command.offset);
			} else if (("'".equals(command.text) || "\"".equals(command.text)) && isAutoCompleteQuotes() //$NON-NLS-1$ //$NON-NLS-2$
					&& (command.offset == 0 || !Character.isLetterOrDigit(document.getChar(command.offset - 1)))) {
				// Reached only at offset 0 or after a character that is no letter or digit; '_' is
				// neither, so a quote after it is doubled too.
				command.text += command.text;
				// Typing ' at offset 10 inserts two quotes with the caret at 11, between them;
				// shiftsCaret false keeps that caret.
				command.caretOffset = command.offset + 1;
				command.shiftsCaret = false;
			}
		} catch (BadLocationException e) {
			// the command is left as typed
		}
	}

	private boolean isAutoCompleteQuotes() {
		return sqlEditor.getContentProvider() != null && sqlEditor.getContentProvider().getAutoCompleteQuotes();
	}

	/**
	 * The spaces and tabs that open the line holding offset, up to offset at most.
	 */
	private String getIndentation(IDocument document, int offset) throws BadLocationException {
		int start = document.getLineOffset(document.getLineOfOffset(offset));
		int end = start;
		// Stopping at offset means a break inside the leading blanks carries only the blanks
		// before the caret.
		while (end < offset && (document.getChar(end) == ' ' || document.getChar(end) == '\t')) {
			end++;
		}
		return document.get(start, end - start);
	}
}
