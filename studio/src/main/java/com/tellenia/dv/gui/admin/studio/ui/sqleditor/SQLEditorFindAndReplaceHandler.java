package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;

public class SQLEditorFindAndReplaceHandler {

    private SQLEditor sqlEditor;

    private StyledText textWidget;

    private FindReplaceDocumentAdapter farAdapter;

    private int lastOffset = 0;
    private int lastLength = 0;
    private boolean lastCase = false;
    private String lastFind = null;

    public SQLEditorFindAndReplaceHandler(SQLEditor editor) {
        this.sqlEditor = editor;
        this.textWidget = editor.getTextWidget();
        this.farAdapter = editor.getFindReplaceSQLDocumentAdapter();
    }

    /**
     * Find the next occurrence in the document the FIND string.
     * If nothing found, find from begin of the document.
     * Returns true if found, false - otherwise.
     */
    public boolean findNext(String find, boolean caseSensitive) {

        // An empty search string never matches, and nothing is selected.
        if (find.isEmpty())
            return false;

        IRegion region = null;
        try {
            // Searches forward from the caret and wraps around to offset 0 once, so a match before
            // the caret is still found.
            region = farAdapter.find(textWidget.getCaretOffset(), find, true, caseSensitive, false, false);
            if (region == null)
                region = farAdapter.find(0, find, true, caseSensitive, false, false);

            // Nothing found
            if (region == null)
                return false;

        } catch (BadLocationException e) {
            return false;
        }

        sqlEditor.setSelection(new TextSelection(region.getOffset(), region.getLength()), true);

        // The match is remembered so that findAndReplace replaces only this exact selection and
        // case mode.
        lastOffset = region.getOffset();
        lastLength = region.getLength();
        lastCase = caseSensitive;
        lastFind = find;

        return true;
    }

    /**
     * Replaces the currently selected occurrence of the FIND string with the REPLACE string.
     * If the selection is not the last found occurrence, FIND/NEXT is processed instead.
     * Returns true if it was a replacement or an occurrence was found, false - otherwise.
     */
    public boolean findAndReplace(String find, String replace, boolean caseSensitive) {

        if (find.isEmpty())
            return false;

        IRegion region = null;
        try {
            Point selection = textWidget.getSelectionRange();
            // Replaces only when the current selection is the last match found with the same search
            // text and case setting; otherwise it only finds the next match.
            if (!(selection.y == 0) && selection.x == lastOffset && selection.y == lastLength && lastCase == caseSensitive
                    && find.equals(lastFind)) {
                // The adapter replaces its own last find result, which is why this relies on the
                // findNext call that set the last match.
                region = farAdapter.replace(replace, false);
            } else
                return findNext(find, caseSensitive);
        } catch (BadLocationException e) {
            return false;
        }

        // Update caret position
        textWidget.setCaretOffset(region.getOffset() + region.getLength());

        return true;
    }

    /**
     * Found all occurrences in the document the FIND string and replace it in
     * the document the REPLACE string. Always starting from beginning.
     * Returns true if there were replacements, false - otherwise.
     */
    public boolean replaceAll(String find, String replace, boolean caseSensitive) {

        if (find.isEmpty())
            return false;

        int offset = 0;
        IRegion region = null;
        boolean isReplaced = false;

        // A single rewrite session wraps all the edits; the finally block ends it even when a bad
        // location aborts the loop.
        DocumentRewriteSession session = sqlEditor.getSQLDocument().startRewriteSession( DocumentRewriteSessionType.STRICTLY_SEQUENTIAL );

        try {

            while ((region = farAdapter.find(offset, find, true, caseSensitive, false, false)) != null) {
                region = farAdapter.replace(replace, false);
                // The search continues after the inserted text, so a replacement that contains the
                // search string is not matched again.
                offset = region.getOffset() + region.getLength();
                isReplaced = true;
            }

        } catch (BadLocationException e) {
            return false;
        } finally {
            sqlEditor.getSQLDocument().stopRewriteSession( session );
        }

        // Update caret position
        sqlEditor.setSelection(new TextSelection(offset, 0), true);

        return isReplaced;
    }
}
