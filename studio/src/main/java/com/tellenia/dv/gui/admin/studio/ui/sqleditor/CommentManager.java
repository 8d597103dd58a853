package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util.SQLColorProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentManager {
    
    private final static Logger logger = LoggerFactory.getLogger(CommentManager.class);

    private final static String LINE_SEP = System.lineSeparator();
    
    /**
     * Picks which palette's comment colors isComment compares range colors against.
     */
    private boolean isDarkTheme;
    
    public CommentManager(boolean isDarkTheme) {
        this.isDarkTheme = isDarkTheme;
    }

    public void multiLineCommentAction(Point selection, Document document, StyledText tw) {
        if (selection.y <= 0) {
            return;
        }
        DocumentRewriteSession session = document.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
        List<StyleRange> ranges = getSelectedStyleRanges(selection, document, tw);
        // Exactly one block comment is touched, so the action toggles off and drops both markers
        // instead of wrapping again.
        if (ranges.size() == 1 && isMultiLineComment(ranges.get(0), document)) {
            uncommentMultiLineComment(ranges.get(0), document);
            document.stopRewriteSession(session);
            return;
        }
        try {
            // The last range goes first, because inserting at the end does not move the start
            // offsets that the i == 0 branch uses afterwards.
            for (int i = ranges.size() - 1; i >= 0; i--) {
                StyleRange range = ranges.get(i);
                if (i == ranges.size() - 1) {
                    if (isMultiLineComment(range, document)) {
                        document.replace(range.start, 2, "");
                    } else if (isSingleLineComment(range, document)) {
                        int sepLength = LINE_SEP.length();
                        int rangeEnd = range.start + range.length;
                        if (rangeEnd >= sepLength
                                && !document.get(rangeEnd - sepLength, sepLength).equals(LINE_SEP)) {
                            document.replace(rangeEnd, 0, LINE_SEP);
                            range.length += sepLength;
                        }
                        document.replace(rangeEnd, 0, "*/");
                    } else {
                        // Plain text at the end is closed right after the selection.
                        document.replace(selection.x + selection.y, 0, "*/");
                    }
                }
                if (i == 0) {
                    if (isMultiLineComment(range, document)) {
                        document.replace(range.start + range.length - 2, 2, "");
                    } else if (isSingleLineComment(range, document)) {
                        document.replace(range.start, 0, "/*");
                    } else {
                        document.replace(selection.x, 0, "/*");
                    }
                }
                // Block comments strictly between the two ends lose both markers, leaving one
                // outer pair.
                if (i != 0 && i != ranges.size() - 1 && isMultiLineComment(range, document)) {
                    uncommentMultiLineComment(range, document);
                }
            }
        } catch (BadLocationException e) {
            logger.error("Failed to edit the document", e);
        }
        document.stopRewriteSession(session);
    }

    /**
     * A zero-length selection still acts on the caret's line. If any -- comment range touches the
     * selection, each such range loses its leading --. Otherwise all selected lines are commented,
     * unless one of them already starts with -- after whitespace, in which case those lines are
     * uncommented.
     */
    public void singleLineCommentAction(Point selection, Document document, StyledText tw) {
        if (selection.y < 0) {
            return;
        }
        List<StyleRange> ranges = getSelectedStyleRanges(selection, document, tw);
        for (StyleRange range : ranges) {
            if (isSingleLineComment(range, document)) {
                uncommentSingleLineComments(selection, document, tw);
                return;
            }
        }
        
        DocumentRewriteSession session = document.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
        try {
            int lineCount = document.getNumberOfLines(selection.x, selection.y);
            int lineCountBeforeSelection = document.getNumberOfLines(0, selection.x + selection.y)
                    - lineCount;
            // A selection ending just after a line break also counts the empty line that follows
            // it, and that line is left alone. The first-line index was computed before this
            // decrement and stays correct.
            if (tw.getSelectionText().endsWith(LINE_SEP) && lineCount > 1) {
                lineCount--;
            }
            // One line already starting with -- (ignoring leading whitespace) turns the whole
            // action into uncommenting.
            boolean shouldUncomment = false;
            for (int i = lineCount - 1; i >= 0; i--) {
                int lineNumber = lineCountBeforeSelection + i;
                int offset = document.getLineOffset(lineNumber);
                int length = document.getLineLength(lineNumber);
                String line = document.get(offset, length);
                if (line.trim().startsWith("--")) {
                    shouldUncomment = true;
                    break;
                }
            }

            for (int i = lineCount - 1; i >= 0; i--) {
                int lineNumber = lineCountBeforeSelection + i;
                int offset = document.getLineOffset(lineNumber);
                int length = document.getLineLength(lineNumber);
                if (shouldUncomment) {
                    String line = document.get(offset, length);
                    if (line.trim().startsWith("--")) {
                        // The first -- found is the leading one after the whitespace, so "
                        // --select" loses offsets 2 and 3 and becomes "  select".
                        offset += document.get(offset, length).indexOf("--");
                        document.replace(offset, 2, "");
                    }
                } else {
                    // The -- goes in at column 0, ahead of any indentation.
                    document.replace(offset, 0, "--");
                }
            }
        } catch (BadLocationException e) {
            logger.error("Failed to edit the document", e);
        }
        document.stopRewriteSession(session);

    }

    private void uncommentSingleLineComments(Point selection, Document document, StyledText tw) {
        uncomment(selection, document, tw, false, true);
    }

    /**
     * Removes markers of the chosen comment kinds from every range touching the selection, last to
     * first, so removals do not shift ranges still to be processed.
     */
    private void uncomment(Point selection, Document document, StyledText tw, boolean uncommentMLComments,
            boolean uncommentSLComments) {
        if (selection.y < 0) {
            return;
        }
        // With a bare caret, block comments are never unwrapped; only line comments can be.
        if (selection.y == 0) {
            uncommentMLComments = false;
        }
        DocumentRewriteSession session = document.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
        List<StyleRange> ranges = getSelectedStyleRanges(selection, document, tw);
        for (int i = ranges.size() - 1; i >= 0; i--) {
            StyleRange range = ranges.get(i);
            if (uncommentMLComments && isMultiLineComment(range, document)) {
                uncommentMultiLineComment(range, document);
            } else if (uncommentSLComments && isSingleLineComment(range, document)) {
                uncommentSingleLineComment(range, document);
            }
        }
        document.stopRewriteSession(session);
    }

    private void uncommentSingleLineComment(StyleRange range, Document document) {
        try {
            document.replace(range.start, 2, "");
        } catch (BadLocationException e) {
            logger.error("Failed to uncomment single-line comment", e);
        }
    }

    private void uncommentMultiLineComment(StyleRange range, Document document) {
        try {
            // The closing marker goes first, because removing the opening one first would move the
            // closing one two characters left.
            document.replace(range.start + range.length - 2, 2, "");
            document.replace(range.start, 2, "");
        } catch (BadLocationException e) {
            logger.error("Failed to uncomment multi-line comment", e);
        }
    }

    private boolean isSingleLineComment(StyleRange range, Document document) {
        try {
            // A range too close to the document end to read two characters makes get throw, and
            // that is logged and treated as not a comment.
            if (isComment(range) && document.get(range.start, 2).equals("--")) {
                return true;
            }
        } catch (BadLocationException e) {
            logger.error("Failed to parse the document", e);
        }
        return false;
    }

    private boolean isMultiLineComment(StyleRange range, Document document) {
        try {
            if (isComment(range) && document.get(range.start, 2).equals("/*")
                    && document.get(range.start + range.length - 2, 2).equals("*/")) {
                return true;
            }
        } catch (BadLocationException e) {
            logger.error("Failed to parse the document", e);
        }
        return false;
    }

    // A range counts as a comment when its foreground matches one of the comment token colors
    private boolean isComment(StyleRange range) {
        if (range == null || range.foreground == null) {
            return false;
        }
        RGB rangeRGB = range.foreground.getRGB();
        // Both reference colors come from the palette chosen by isDarkTheme.
        RGB singleLineCommentRgb = SQLColorProvider.getColor(SQLColorProvider.TokenColor.SINGLE_LINE_COMMENT, isDarkTheme).getRGB();
        RGB multiLimeCommentRgb = SQLColorProvider.getColor(SQLColorProvider.TokenColor.MULTI_LINE_COMMENT, isDarkTheme).getRGB();
        if (!(UiTools.isEqual(singleLineCommentRgb, rangeRGB)
                || UiTools.isEqual(multiLimeCommentRgb, rangeRGB))) {
            return false;
        }
        return true;
    }

    /**
     * Returns the style ranges that overlap the selection, with comment runs already split,
     * comparing inclusive end offsets that ignore trailing line separators. With a caret (y == 0)
     * the selection end is x - 1, so a range counts when the caret is inside it or just after its
     * last character: for a range spanning 10 to 14 and a caret at 15, endSel is 14 and matches.
     */
    private List<StyleRange> getSelectedStyleRanges(Point selection, Document document, StyledText tw) {
        List<StyleRange> selectedRanges = new ArrayList<>();

        try {
            List<StyleRange> allRanges = parseStyleRanges(tw.getStyleRanges(), document);

            int startSel = selection.x;
            int endSel = selection.x + selection.y - 1;

            for (StyleRange range : allRanges) {
                int startRange = range.start;
                int endRange = range.start + getRangeWithoutLineSeparatorLength(range, document) - 1;
                // The test startRange <= endRange drops ranges that held only line separators. The
                // other three tests cover a range inside the selection, the selection start inside
                // the range, and the selection end inside it.
                boolean isRangeSelected = (startRange <= endRange) && 
                                        (startRange >= startSel && endRange <= endSel 
                                        || startSel >= startRange && startSel <= endRange
                                        || endSel >= startRange && endSel <= endRange);
                if (isRangeSelected) {
                    selectedRanges.add(range);
                }
            }
            
            return selectedRanges;
        } catch (BadLocationException e) {
            // On failure, the ranges collected so far are returned.
            logger.error("Failed to parse the document", e);
        }
        return selectedRanges;
    }

    // Splits comment-colored ranges into one range per individual comment
    private List<StyleRange> parseStyleRanges(StyleRange[] ranges, Document document)
            throws BadLocationException {
        List<StyleRange> allRanges = new ArrayList<>();

        // Non-comment ranges pass through unchanged. A comment run, which can cover several
        // adjacent comments, is cut line by line into one range per comment.
        for (StyleRange range : ranges) {
            if (isComment(range)) {
                List<StyleRange> splittedRanges = new ArrayList<>();
                int rangeLength = getRangeWithoutLineSeparatorLength(range, document);
                int rangeNumberOfLines = document.getNumberOfLines(range.start, rangeLength);
                // This is the index of the run's first line, found with the same line-count
                // subtraction used in singleLineCommentAction.
                int numberOfLinesBeforeRange = document.getNumberOfLines(0, range.start + rangeLength)
                        - rangeNumberOfLines;
                int newRangeSatrt = 0;
                int newRangeLength = 0;
                for (int k = 0; k < rangeNumberOfLines; k++) {
                    int lineNumber = numberOfLinesBeforeRange + k;
                    int start = document.getLineOffset(lineNumber);
                    int lineLength = document.getLineLength(lineNumber);
                    // The first line begins at the run's start, not at the line start, so its
                    // length shrinks by the gap.
                    if (k == 0) {
                        lineLength -= (range.start - start);
                        start = range.start;
                    }
                    // On the last line, once pieces exist, the length is whatever remains of the
                    // run after the finished pieces and the still-open block comment.
                    if (k == rangeNumberOfLines - 1 && splittedRanges.size() > 0) {
                        int lengthSplittedRanges = splittedRanges.stream().map(r -> r.length)
                                .collect(Collectors.summingInt(Integer::intValue));
                        lineLength = range.length - lengthSplittedRanges - newRangeLength;
                    }
                    String line = document.get(start, lineLength);
                    int pos = 0;
                    while (pos < line.length()) {
                        line = line.substring(pos);
                        // With no comment open, a new piece starts here.
                        if (newRangeLength == 0) {
                            newRangeSatrt = start + pos;
                        }
                        if (line.startsWith("--") && newRangeLength == 0) {
                            newRangeLength = line.length();
                            splittedRanges.add(
                                    new StyleRange(newRangeSatrt, newRangeLength, range.foreground, range.background));
                            newRangeLength = 0;
                            break;
                        }
                        // With no closing marker on this line, the open block comment continues to
                        // the next line, carrying its length in newRangeLength.
                        if (!line.contains("*/")) {
                            newRangeLength += line.length();
                            break;
                        }
                        newRangeLength += (line.indexOf("*/") + 2);
                        splittedRanges.add(
                                new StyleRange(newRangeSatrt, newRangeLength, range.foreground, range.background));
                        pos = newRangeLength;
                        newRangeLength = 0;
                    }
                }
                allRanges.addAll(splittedRanges);
            } else {
                allRanges.add(range);
            }
        }
        return allRanges;
    }
    
    // Length of the range without trailing line separators
    private int getRangeWithoutLineSeparatorLength(StyleRange range, Document document) throws BadLocationException {
        int sepLength = LINE_SEP.length();
        int length = range.length;
        // Strips repeated separators from the end, and the first test keeps the read offset from
        // going negative. With a two-character separator, a 5-character range holding "--a" plus
        // the separator gives 3.
        while ((range.start + length >= sepLength) && document.get(range.start + length - sepLength, sepLength).equals(LINE_SEP)) {
            length -= sepLength;
        }
        return length;
    }
}
