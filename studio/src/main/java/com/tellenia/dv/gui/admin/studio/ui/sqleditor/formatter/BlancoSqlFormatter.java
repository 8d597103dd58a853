/*
 * Formats SQL in two passes. tokenize splits the text into comments, quoted values and names,
 * numbers, words and symbols, and marks the statement separator and whether whitespace came before
 * each token. The string overload of format then walks the tokens with a stack of bracket frames
 * and a Layout that builds the output line by line. The top frame gives the indentation base and
 * tells whether clause, join, condition and comma breaks apply; clauseOpen and between carry state
 * from one token to the next. format() runs this on the editor's selection or whole document and
 * writes back only a changed result.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql.SQLConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Point;

/**
 * Lays out SQL text: keywords in the rule's case, each clause (SELECT, FROM, WHERE, ...) on a line
 * of its own with its content indented on the lines below, one list item per line, AND/OR
 * conditions and joins on lines of their own, subqueries indented inside their brackets. Comments,
 * strings and quoted names stay as written. A statement ends at the editor's statement separator
 * and the next one follows after a blank line.
 */
public class BlancoSqlFormatter
{
    private static final String INDENT = "    "; //$NON-NLS-1$
    private static final String NEWLINE = System.lineSeparator();

    /**
     * Looked up in upper case; a word in this set becomes a KEYWORD token unless it follows a dot
     * or is LEFT or RIGHT directly followed by '('.
     */
    private static final Set<String> KEYWORDS = words("SELECT FROM WHERE GROUP ORDER BY HAVING UNION INTERSECT EXCEPT " //$NON-NLS-1$
            + "MINUS ALL DISTINCT INSERT UPSERT INTO VALUES UPDATE SET DELETE CREATE ALTER DROP TABLE VIEW INDEX PROCEDURE " //$NON-NLS-1$
            + "FUNCTION VIRTUAL FOREIGN TEMPORARY AS ON AND OR NOT IN IS NULL LIKE SIMILAR ESCAPE BETWEEN EXISTS ANY SOME " //$NON-NLS-1$
            + "CASE WHEN THEN ELSE END JOIN INNER LEFT RIGHT FULL OUTER CROSS NATURAL USING LIMIT OFFSET ASC DESC WITH CALL " //$NON-NLS-1$
            + "EXEC EXECUTE BEGIN DECLARE RETURNS RETURN IF LOOP WHILE TRUE FALSE PRIMARY KEY REFERENCES DEFAULT UNIQUE " //$NON-NLS-1$
            + "CONSTRAINT GRANT REVOKE TO OVER PARTITION ROWS FETCH FIRST NEXT ONLY"); //$NON-NLS-1$

    /** Words that open a clause: a line of their own, the clause's content indented below. */
    private static final Set<String> CLAUSES = words("SELECT FROM WHERE GROUP ORDER HAVING UNION INTERSECT EXCEPT MINUS " //$NON-NLS-1$
            + "INSERT UPSERT VALUES UPDATE SET DELETE LIMIT WITH"); //$NON-NLS-1$

    /** Words that stay on the line of the clause word before them: GROUP BY, UNION ALL, INSERT INTO. */
    private static final Set<String> CLAUSE_TAILS = words("BY ALL DISTINCT INTO"); //$NON-NLS-1$

    /**
     * In a run of these, such as LEFT OUTER JOIN, only the first word breaks the line.
     */
    private static final Set<String> JOINS = words("JOIN INNER LEFT RIGHT FULL OUTER CROSS NATURAL"); //$NON-NLS-1$

    /**
     * Tried before a single character, so "<=" becomes one SYMBOL token rather than '<' and '='.
     */
    private static final Set<String> TWO_CHAR_SYMBOLS = words("<= >= <> != || :: =>"); //$NON-NLS-1$

    /** Operators set apart by spaces; other symbols keep the spacing they were typed with. */
    private static final Set<String> SPACED_OPERATORS = words("= < > <= >= <> != + - * / % || =>"); //$NON-NLS-1$

    private final BlancoSqlRule rule;

    /**
     * May be null when only format(String) is used; the standard parser separator is taken then.
     */
    private final SQLEditor sqlEditor;

    public BlancoSqlFormatter(BlancoSqlRule rule, SQLEditor sqlEditor)
    {
        this.rule = rule;
        this.sqlEditor = sqlEditor;
    }

    /**
     * Formats the editor's selection, or its whole document when nothing is selected.
     */
    public void format() throws BlancoSqlFormatterException
    {
        IDocument document = sqlEditor.getDocument();
        Point selection = sqlEditor.getSelectedRange();
        // A zero-length selection means the whole document: offset 0 and the document's full
        // length.
        int offset = selection.y > 0 ? selection.x : 0;
        int length = selection.y > 0 ? selection.y : document.getLength();
        try {
            String text = document.get(offset, length);
            String formatted = format(text);
            if (!formatted.equals(text)) {
                document.replace(offset, length, formatted);
            }
        } catch (BadLocationException e) {
            throw new BlancoSqlFormatterException(e.getMessage());
        }
    }

    /**
     * Returns the text laid out; an unterminated string or comment or an unbalanced bracket is
     * refused with a BlancoSqlFormatterException, since nothing sure can be made of it.
     */
    public String format(String sql) throws BlancoSqlFormatterException
    {
        String separator = sqlEditor != null ? sqlEditor.getStatementSeparator() : SQLConstants.standard_parser_separator;
        List<Token> tokens = tokenize(sql, separator);
        Layout out = new Layout();
        Deque<Frame> frames = new ArrayDeque<Frame>();
        // The bottom frame is the statement itself, a query at level 0. It is never popped, so a
        // stack size of 1 means no bracket is open.
        frames.push(new Frame(true, 0));
        // True right after a clause word until a token that is not a clause tail; that token
        // starts the clause content one level deeper.
        boolean clauseOpen = false;
        // Set by BETWEEN so that the range's own AND stays on the line instead of breaking like a
        // condition.
        boolean between = false;
        Token prev = null;

        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            Frame frame = frames.peek();
            // Inside an open CASE, or in a bracket that is not a subquery, no clause, join, AND/OR
            // or comma breaks apply.
            boolean query = frame.query && frame.cases == 0;
            // Empty for every token that is not a keyword, so the set lookups below match only
            // keywords, never names or quoted text.
            String word = token.type == BlancoSqlTokenConstants.KEYWORD ? token.text.toUpperCase(Locale.ROOT) : ""; //$NON-NLS-1$
            if (token.type == BlancoSqlTokenConstants.KEYWORD) {
                token.text = applyCase(token.text);
            }

            if (token.type == BlancoSqlTokenConstants.COMMENT) {
                out.write(token.text, true);
                // A line comment runs to the line's end, so whatever follows must start a new line
                // at the current level.
                if (token.text.startsWith("--")) { //$NON-NLS-1$
                    out.newLine(out.level);
                }
                prev = token;
                continue;
            }
            if (token.separator) {
                // A separator while a bracket is still open is refused; otherwise the state is
                // reset so the next statement starts fresh at level 0 after a blank line.
                if (frames.size() > 1) {
                    throw new BlancoSqlFormatterException("Unclosed bracket before the statement separator"); //$NON-NLS-1$
                }
                out.write(token.text, false);
                out.endStatement();
                clauseOpen = false;
                between = false;
                prev = null;
                continue;
            }
            // A clause word starts a line at the frame's base; in a subquery opened from level 0,
            // SELECT goes to level 2.
            if (query && CLAUSES.contains(word)) {
                out.newLine(frame.base);
                out.write(token.text, true);
                clauseOpen = true;
                prev = token;
                continue;
            }
            if (clauseOpen) {
                if (CLAUSE_TAILS.contains(word)) {
                    out.write(token.text, true);
                    prev = token;
                    continue;
                }
                // For "SELECT DISTINCT a", DISTINCT stays beside SELECT as a tail, and 'a' opens
                // the next line one level deeper.
                out.newLine(frame.base + 1);
                clauseOpen = false;
            }
            if (query && JOINS.contains(word)
                    && !(prev != null && prev.type == BlancoSqlTokenConstants.KEYWORD && JOINS.contains(prev.text.toUpperCase(Locale.ROOT)))) {
                out.newLine(frame.base + 1);
            }
            // Only the first AND after BETWEEN belongs to the range; it clears the flag, and any
            // later AND or OR breaks to base + 1.
            if ("AND".equals(word) && between) { //$NON-NLS-1$
                between = false;
            } else if (query && ("AND".equals(word) || "OR".equals(word))) { //$NON-NLS-1$ //$NON-NLS-2$
                out.newLine(frame.base + 1);
            }
            between |= "BETWEEN".equals(word); //$NON-NLS-1$
            // The CASE count is kept per frame, so a CASE inside brackets does not stop breaks in
            // the enclosing query.
            if ("CASE".equals(word)) { //$NON-NLS-1$
                frame.cases++;
            } else if ("END".equals(word) && frame.cases > 0) { //$NON-NLS-1$
                frame.cases--;
            }

            if ("(".equals(token.text)) { //$NON-NLS-1$
                Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
                // A bracket directly followed by SELECT or WITH opens a subquery frame at base +
                // 2: for "WHERE x IN (SELECT" at level 0, SELECT sits at 2, its content at 3, and
                // the closing bracket goes back to 1.
                boolean subquery = next != null && next.type == BlancoSqlTokenConstants.KEYWORD
                        && ("SELECT".equalsIgnoreCase(next.text) || "WITH".equalsIgnoreCase(next.text)); //$NON-NLS-1$ //$NON-NLS-2$
                out.write(token.text, spaceBefore(prev, token));
                frames.push(new Frame(subquery, subquery ? frame.base + 2 : frame.base));
            } else if (")".equals(token.text)) { //$NON-NLS-1$
                // Only the statement frame is left, so this ')' has no opening partner.
                if (frames.size() == 1) {
                    throw new BlancoSqlFormatterException("Unbalanced ')' in the SQL text"); //$NON-NLS-1$
                }
                Frame closed = frames.pop();
                if (closed.query) {
                    out.newLine(closed.base - 1);
                }
                out.write(token.text, false);
                clauseOpen = false;
            } else if (",".equals(token.text)) { //$NON-NLS-1$
                out.write(token.text, false);
                // In a query frame each list item gets its own line at base + 1; inside a
                // function's brackets or a CASE the comma stays inline.
                if (query) {
                    out.newLine(frame.base + 1);
                }
            } else if (";".equals(token.text)) { //$NON-NLS-1$
                // Reached only when ';' is not the statement separator, because the tokenizer
                // marks the separator first.
                out.write(token.text, false);
                out.newLine(frame.base);
            } else {
                out.write(token.text, spaceBefore(prev, token));
            }
            prev = token;
        }
        // A bracket still open at the end of the text is refused just as at a separator.
        if (frames.size() > 1) {
            throw new BlancoSqlFormatterException("Unclosed bracket in the SQL text"); //$NON-NLS-1$
        }
        return out.toString();
    }

    private String applyCase(String keyword)
    {
        // 0 gives upper case, 1 lower case, and any other value keeps the keyword as typed.
        switch (rule.getKeywordCase()) {
            case 0:
                return keyword.toUpperCase(Locale.ROOT);
            case 1:
                return keyword.toLowerCase(Locale.ROOT);
            default:
                return keyword;
        }
    }

    private static boolean spaceBefore(Token prev, Token token)
    {
        if (prev == null) {
            return false;
        }
        String text = token.text;
        // These checks come first, so "f(a, b)" and "t.col" never get a space inside the brackets,
        // before a comma or around a dot.
        if (text.equals(",") || text.equals(")") || text.equals(".") || prev.text.equals("(") || prev.text.equals(".")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            return false;
        }
        if (text.equals("(")) { //$NON-NLS-1$
            // a function call keeps its bracket on the name; a table's column list keeps its space
            return prev.type != BlancoSqlTokenConstants.NAME || token.spaced;
        }
        // After a comma or around a spaced operator there is always one space: "a=1" becomes "a =
        // 1".
        if (prev.text.equals(",") || SPACED_OPERATORS.contains(text) || SPACED_OPERATORS.contains(prev.text)) { //$NON-NLS-1$
            return true;
        }
        // Other symbols, such as "::", keep the input's spacing: "x::int" stays joined.
        if (token.type == BlancoSqlTokenConstants.SYMBOL || prev.type == BlancoSqlTokenConstants.SYMBOL) {
            return token.spaced;
        }
        return true;
    }

    private List<Token> tokenize(String sql, String separator) throws BlancoSqlFormatterException
    {
        List<Token> tokens = new ArrayList<Token>();
        int length = sql.length();
        int i = 0;
        boolean spaced = false;
        // The last token that is not a comment, so a sign after a comment is judged by the token
        // before that comment.
        Token last = null;
        while (i < length) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                spaced = true;
                i++;
                continue;
            }
            int start = i;
            int type;
            boolean isSeparator = false;
            char next = i + 1 < length ? sql.charAt(i + 1) : 0;
            if (c == '-' && next == '-') {
                // The loop stops before the line break, which is then read as whitespace.
                while (i < length && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
                    i++;
                }
                type = BlancoSqlTokenConstants.COMMENT;
            } else if (c == '/' && next == '*') {
                int end = sql.indexOf("*/", i + 2); //$NON-NLS-1$
                if (end < 0) {
                    throw new BlancoSqlFormatterException("Unterminated comment at offset " + i); //$NON-NLS-1$
                }
                i = end + 2;
                type = BlancoSqlTokenConstants.COMMENT;
            } else if (c == '\'' || c == '"') {
                i = skipQuoted(sql, i);
                // A single quote makes a value and a double quote a quoted name; doubled quotes
                // inside are skipped by skipQuoted.
                type = c == '\'' ? BlancoSqlTokenConstants.VALUE : BlancoSqlTokenConstants.NAME;
            } else if (isSeparatorAt(sql, i, separator)) {
                i += separator.length();
                type = BlancoSqlTokenConstants.SYMBOL;
                isSeparator = true;
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next))
                    || ((c == '-' || c == '+') && Character.isDigit(next) && isOperandExpected(last))) {
                i++;
                while (i < length && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.'
                        || ((sql.charAt(i) == '-' || sql.charAt(i) == '+') && Character.toUpperCase(sql.charAt(i - 1)) == 'E'))) {
                    i++;
                }
                type = BlancoSqlTokenConstants.VALUE;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < length && isWordPart(sql.charAt(i))) {
                    i++;
                }
                String word = sql.substring(start, i).toUpperCase(Locale.ROOT);
                // After a dot a keyword-like word is a name, so "t.select" keeps "select" as a
                // name.
                boolean qualified = last != null && last.text.equals("."); //$NON-NLS-1$
                // LEFT( and RIGHT( are string functions, not joins
                boolean function = (word.equals("LEFT") || word.equals("RIGHT")) && i < length && sql.charAt(i) == '('; //$NON-NLS-1$ //$NON-NLS-2$
                type = KEYWORDS.contains(word) && !qualified && !function ? BlancoSqlTokenConstants.KEYWORD : BlancoSqlTokenConstants.NAME;
            } else {
                i += i + 2 <= length && TWO_CHAR_SYMBOLS.contains(sql.substring(i, i + 2)) ? 2 : 1;
                type = BlancoSqlTokenConstants.SYMBOL;
            }
            Token token = new Token(type, sql.substring(start, i), spaced, isSeparator);
            tokens.add(token);
            // last skips comments so that isOperandExpected and the qualified check see the code
            // token before them.
            if (type != BlancoSqlTokenConstants.COMMENT) {
                last = token;
            }
            spaced = false;
        }
        return tokens;
    }

    /** A sign makes a number when it follows an operator, a keyword, an opening bracket or nothing. */
    private static boolean isOperandExpected(Token last)
    {
        return last == null || last.type == BlancoSqlTokenConstants.KEYWORD
                || (last.type == BlancoSqlTokenConstants.SYMBOL && !last.text.equals(")")); //$NON-NLS-1$
    }

    private static boolean isSeparatorAt(String sql, int offset, String separator)
    {
        int end = offset + separator.length();
        // An empty separator never matches, and a separator ending in a word character must not
        // run on into one: "go" is not found in "good".
        return !separator.isEmpty() && sql.startsWith(separator, offset)
                && !(isWordPart(separator.charAt(separator.length() - 1)) && end < sql.length() && isWordPart(sql.charAt(end)));
    }

    private static boolean isWordPart(char c)
    {
        // Wider than a Java identifier test: '#' is also a word part here.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * Returns the offset after the quoted part that starts at start; a doubled quote stands for
     * the quote itself.
     */
    private static int skipQuoted(String sql, int start) throws BlancoSqlFormatterException
    {
        // For "'a''b' x" from 0: the doubled quote at 2 and 3 is skipped, and the quote at 5 ends
        // it, giving 6.
        char quote = sql.charAt(start);
        int i = start + 1;
        while (i < sql.length()) {
            if (sql.charAt(i) != quote) {
                i++;
            } else if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                i += 2;
            } else {
                return i + 1;
            }
        }
        throw new BlancoSqlFormatterException("Unterminated quote at offset " + start); //$NON-NLS-1$
    }

    private static Set<String> words(String words)
    {
        return new HashSet<String>(Arrays.asList(words.split(" "))); //$NON-NLS-1$
    }

    private static final class Token
    {
        final int type;
        /**
         * Not final: format rewrites a keyword's text in place with its case rule, and spaceBefore
         * and the join check then see the cased text.
         */
        String text;
        /** Whitespace came before it in the input. */
        final boolean spaced;
        /**
         * Only the statement separator gets this flag; format handles it before any other token
         * rule.
         */
        final boolean separator;

        Token(int type, String text, boolean spaced, boolean separator)
        {
            this.type = type;
            this.text = text;
            this.spaced = spaced;
            this.separator = separator;
        }
    }

    /** A bracket level: a query (the whole statement or a subquery) or any other bracket. */
    private static final class Frame
    {
        final boolean query;
        /** Indentation level of the level's clause words. */
        final int base;
        /** Open CASE expressions, inside which nothing breaks the line. */
        int cases;

        Frame(boolean query, int base)
        {
            this.query = query;
            this.base = base;
        }
    }

    /**
     * Collects the output. level is the indentation the next write uses when it opens a line.
     */
    private static final class Layout
    {
        private final StringBuilder text = new StringBuilder();
        private boolean lineStart = true;
        private boolean blankLine;
        int level;

        void newLine(int newLevel)
        {
            // A break on a line that is still empty only changes the level, so successive breaks
            // never leave empty lines and the last level given wins.
            if (!lineStart) {
                text.append(NEWLINE);
                lineStart = true;
            }
            level = newLevel;
        }

        void endStatement()
        {
            newLine(0);
            // The blank line is written only by the next write, so none ends the output and none
            // comes before the first statement.
            blankLine = true;
        }

        void write(String s, boolean space)
        {
            // At a line start the space flag is ignored and the indentation is written instead.
            if (lineStart) {
                if (blankLine && text.length() > 0) {
                    text.append(NEWLINE);
                }
                blankLine = false;
                for (int i = 0; i < level; i++) {
                    text.append(INDENT);
                }
                lineStart = false;
            } else if (space) {
                text.append(' ');
            }
            text.append(s);
        }

        @Override
        public String toString()
        {
            // Drops the trailing line break and any trailing spaces left by the last newLine or
            // separator.
            return text.toString().stripTrailing();
        }
    }
}
