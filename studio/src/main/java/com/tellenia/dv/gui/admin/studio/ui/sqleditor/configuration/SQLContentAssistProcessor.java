/*
 * Computes SQL completion proposals for the editor's document at the caret offset. Each request
 * refetches the schema and virtual schema lists from the backend. It then splits the text before
 * the caret into the word being typed and the word before it, and picks a handler by that previous
 * word: procedure lookups after CALL, EXEC, EXECUTE or PROCEDURE, table, procedure and schema
 * lookups after FROM or JOIN, and table lookups otherwise. The field hit records whether a handler
 * matched; while it is false, column lookups, then schema lookups, then alias-based column lookups
 * run in turn. The words, the replacement length and the next character live in fields that the
 * helpers read and rewrite during one request.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLContentAssistProcessor implements IContentAssistProcessor {

    /**
     * Only this many characters before the caret are scanned, so a keyword further back than that
     * is not seen as the previous word.
     */
    private final int CHARS_TO_READ = 200;
    /**
     * The keyword constants are upper case because lastWord is upper-cased before it is compared
     * with them.
     */
    private final String CALL = "CALL".toUpperCase();
    private final String EXEC = "EXEC".toUpperCase();
    private final String EXECUTE = "EXECUTE".toUpperCase();
    private final String FROM = "FROM".toUpperCase();
    private final String JOIN = "JOIN".toUpperCase();
    private final String PROCEDURE = "PROCEDURE".toUpperCase();
    /**
     * Set by the handlers when a lookup matched, and it gates the fallback lookups; it is cleared
     * at the end of every request because the next request runs on the same instance.
     */
    private boolean hit = false;
    /**
     * Number of characters before the caret that a proposal replaces; it is set from curWord when
     * words are extracted and overwritten by the column lookups.
     */
    private int wordlength;

    /**
     * Character right after the caret, or null at the end of the text; when it is a double quote,
     * table, procedure and column proposals replace one extra character so the closing quote is
     * consumed.
     */
    private Character nextChar;
    /**
     * Document taken once from the editor at construction; every read of the text goes through it.
     */
    private Document doc;

    private Image procedureIcon = UiTools.getPNGImage("storedprocedure");
    private Image functionIcon = UiTools.getPNGImage("storedfunction");
    private Image schemaIcon = UiTools.getPNGImage("catalog");

	private Image tableIcon = UiTools.getPNGImage("table");
	private Image viewIcon = UiTools.getPNGImage("table-view");

    private Image columnIcon = UiTools.getPNGImage("column-16");
    private Image virtualSchemaIcon = UiTools.getPNGImage("virtual-catalog");

    /**
     * Filled by retrieveData on each request and left unchanged when the fetch throws.
     */
    private List<Schema> schemas;
    private List<VirtualSchema> virtualSchemas;
    private SQLEditor sourceViewer;
    /**
     * curWord is the text being typed up to the caret; lastWord is the nearest non-empty word
     * before it, upper-cased.
     */
    private String curWord;
    private String lastWord;

    private static Logger logger = LoggerFactory.getLogger(SQLContentAssistProcessor.class);

    public SQLContentAssistProcessor(final SQLEditor sqlEditor) {
        sourceViewer = sqlEditor;
        doc = sqlEditor.getSQLDocument();
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, final int offset) {

        // The viewer argument is used only when no editor is held and only if it is an SQLEditor;
        // otherwise no proposals are returned.
        if (sourceViewer == null) {
            if (viewer instanceof SQLEditor) {
                sourceViewer = (SQLEditor) viewer;
            } else {
                return null;
            }
        }

        if (shouldFetch()) {
            retrieveData();
        }

        // Words must be extracted before pressedSpace runs, because it checks lastWord.
        extractCurrentAndLastWord(offset);

        if (pressedSpace(offset)) {
            return null;
        }

        final ArrayList<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();

        if (lastWord.equals(CALL) || lastWord.equals(EXEC) || lastWord.equals(EXECUTE) || lastWord.equals(PROCEDURE)) {
            handleCallExecAndExecute(offset, proposals);

        } else if (lastWord.equals(FROM) || lastWord.equals(JOIN)) {
            handleFromAndJoin(offset, proposals);

        } else {
            handleTableAndProcProposals(offset, proposals);
        }

        // Each fallback runs only if nothing before it set hit; a lookup can set hit without
        // adding any proposal, for example when a schema matches but none of its tables does.
        if (hit == false) {
            handleColumnProposals(offset, proposals);
        }

        if (hit == false) {
            handleSchemaProposals(offset, proposals);
        }

        if (hit == false) {
            handleAliasProposals(offset, proposals);
        }

        // Reset so that the next request on this same instance runs its fallbacks again.
        hit = false;

        return proposals.toArray(new ICompletionProposal[proposals.size()]);
    }

    private boolean shouldFetch() {
        // schemas are always refetched before proposals are computed
        return true;
    }

    private void handleAliasProposals(final int offset, final ArrayList<ICompletionProposal> proposals) {
        // The separator comes from the studio preferences, with ";;" as the default; String.split
        // treats it as a regular expression, and only the text after the last separator in the
        // whole document is searched for aliases.
        final String statementSeparator = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
                .get("ui.sqleditor.separator", ";;");
        final String fullText = doc.get();
        final String[] queries = fullText.split(statementSeparator);
        final String currentQuery = queries[queries.length - 1];

        // The last FROM in the upper-cased statement is tried first, and the last JOIN only when
        // that gives no column match.
        final int indexOfFrom = currentQuery.toUpperCase().lastIndexOf(FROM);
        if (indexOfFrom != -1) {
            handleFromAndJoinAliases(offset, proposals, currentQuery, indexOfFrom);
        }

        if (hit == false) {
            final int indexOfJoin = currentQuery.toUpperCase().lastIndexOf(JOIN);
            if (indexOfJoin != -1) {
                handleFromAndJoinAliases(offset, proposals, currentQuery, indexOfJoin);
            }
        }
    }

    private void handleFromAndJoinAliases(final int offset, final ArrayList<ICompletionProposal> proposals, final String currentQuery,
            final int index) {
        String expandedAlias = null;
        // Removing "as " in its four case spellings turns "FROM s.t AS x" into "FROM s.t x", and
        // padding commas makes them separate words, so an alias sits right after its table.
        final String lastDefinition = currentQuery.substring(index, currentQuery.length())
                .replace("as ", "")
                .replace("AS ", "")
                .replace("As ", "")
                .replace("aS ", "")
                .replace(",", " , ");

        // A non-null result has the form "schema.table .column"; it drives a column lookup in the
        // schema list, and then in the virtual schema list if the first finds nothing.
        expandedAlias = expandAlias(lastDefinition);
        if (expandedAlias != null) {
            hit = calaculateColumnProposals(proposals, schemas, offset, expandedAlias);
            if (hit == false) {
                hit = calaculateColumnProposals(proposals, virtualSchemas, offset, expandedAlias);
            }
        }
    }

    private void handleSchemaProposals(final int offset, final ArrayList<ICompletionProposal> proposals) {
        // The non-short-circuit | makes both lists contribute schema names even when the first one
        // matches.
        hit = calculateSchemaProposals(proposals, schemas, offset, schemaIcon, curWord) |
                calculateSchemaProposals(proposals, virtualSchemas, offset, virtualSchemaIcon, curWord);
    }

    private void handleColumnProposals(final int offset, final ArrayList<ICompletionProposal> proposals) {
        // Columns are looked up when the previous word is a single schema.table, as in "s.t c", or
        // when the current word has at least two dots, as in "s.t.c".
        if ( (StringUtils.countMatches(lastWord, ".") == 1) || (StringUtils.countMatches(curWord, ".") > 1)) {
            hit = calaculateColumnProposals(proposals, schemas, offset, null);
            if (hit == false) {
                hit = calaculateColumnProposals(proposals, virtualSchemas, offset, null);
            }
        }
    }

    private void handleTableAndProcProposals(final int offset, final ArrayList<ICompletionProposal> proposals) {
        // A true result means the schema before the dot matched, even with no matching table, so
        // procedures of that schema are added too and the other list is skipped.
        if (calculateTableProposals(proposals, schemas, offset, curWord)) {
            // also check for procedures
            calculateProcProposals(proposals, schemas, offset, curWord);
            hit = true;
        } else if (calculateTableProposals(proposals, virtualSchemas, offset, curWord)) {
            calculateProcProposals(proposals, virtualSchemas, offset, curWord);
            hit = true;
        }
    }

    private void handleFromAndJoin(final int offset, final ArrayList<ICompletionProposal> proposals) {
        // Both sides of | always run, so tables and procedures of the matched schema are proposed
        // together.
        if (calculateTableProposals(proposals, schemas, offset, curWord) |
                calculateProcProposals(proposals, schemas, offset, curWord)) {
            hit = true;
        } else if (calculateTableProposals(proposals, virtualSchemas, offset, curWord) |
                calculateProcProposals(proposals, virtualSchemas, offset, curWord)) {
            hit = true;
        } else {
            // check for schemas
            hit = calculateSchemaProposals(proposals, schemas, offset, schemaIcon, curWord);
            // The second call is placed before || so it runs even when the first matched, giving
            // names from both lists.
            hit = calculateSchemaProposals(proposals, virtualSchemas, offset, virtualSchemaIcon, curWord) || hit;
            if (!hit) {
                // With no schema match, the typed word is tried as a name in the SYSADMIN schema;
                // wordlength still covers only the typed text, so typing "tab" is replaced by a
                // full SYSADMIN name that starts with it.
                hit = calculateTableProposals(proposals, schemas, offset,
                            new StringBuilder("SYSADMIN.").append(curWord).toString()) | //$NON-NLS-1$
                        calculateProcProposals(proposals, schemas, offset,
                            new StringBuilder("SYSADMIN.").append(curWord).toString()); //$NON-NLS-1$
            }
        }
    }

    private void handleCallExecAndExecute(final int offset, final ArrayList<ICompletionProposal> proposals) {
        // Virtual schemas are searched first for procedures, then schemas, then schema names, and
        // finally SYSADMIN procedures.
        if (calculateProcProposals(proposals, virtualSchemas, offset, curWord)) {
            hit = true;
        } else {
            if (calculateProcProposals(proposals, schemas, offset, curWord)) {
                hit = true;
            } else {
                // check for schemas
                hit = calculateSchemaProposals(proposals, schemas, offset, schemaIcon, curWord);
                hit = calculateSchemaProposals(proposals, virtualSchemas, offset, virtualSchemaIcon, curWord) || hit;
                if (!hit) {
                    hit = calculateProcProposals(proposals, schemas, offset,
                                new StringBuilder("SYSADMIN.").append(curWord).toString()); //$NON-NLS-1$
                }
            }
        }
    }

    private void extractCurrentAndLastWord(final int offset) {
        String text = doc.get();
        nextChar = offset < text.length() ? text.charAt(offset) : null;
        // Takes at most CHARS_TO_READ characters ending at the caret; at offset 150 it reads the
        // first 150.
        text = text.substring(offset - CHARS_TO_READ > 0 ? offset - CHARS_TO_READ : 0, offset);
        // The limit -1 keeps trailing empty strings, so text ending in whitespace yields an empty
        // curWord; for "SELECT * FROM sch" curWord is "sch" and lastWord is "FROM".
        String[] words = text.split("\\s", -1); //$NON-NLS-1$

        curWord = words[words.length - 1];
        // For "a=b" only the part after the last '=' counts as the current word.
        if (curWord.contains("=")) { //$NON-NLS-1$
            final String[] wordsWithEquals = curWord.split("=", -1); //$NON-NLS-1$
            curWord = wordsWithEquals[wordsWithEquals.length - 1];
        }
        if (words.length > 1) {
            int index = words.length - 2;
            // Walks back over empty entries left by runs of whitespace; if all of them are empty,
            // lastWord stays empty.
            do {
                lastWord = words[index--].toUpperCase();
            } while (lastWord.isEmpty() && (index >= 0));

            // A leading '(', '{' or ';' is dropped, so "(CALL" still counts as CALL.
            if (!lastWord.isEmpty() && (lastWord.charAt(0) == '(' || lastWord.charAt(0) == '{' || lastWord.charAt(0) == ';')) {
                lastWord = lastWord.substring(1);
            }

        } else {
            lastWord = new String();
        }

        // After a comma only the last item counts: "a,s.t" gives "s.t".
        if (curWord.contains(",")) { //$NON-NLS-1$
            words = curWord.split(",");  //$NON-NLS-1$
            curWord = words[words.length - 1];
        }

        if (!curWord.isEmpty() && (curWord.charAt(0) == '(' || curWord.charAt(0) == '{' || curWord.charAt(0) == ';')) {
            curWord = curWord.substring(1);
        }
        // The replacement length is taken here, after the word has been cut to its final form.
        wordlength = curWord.length();

        // A lone comma is kept as the previous word; otherwise "x,s.t" becomes "s.t".
        if (lastWord.contains(",") && !",".equals(lastWord)) { //$NON-NLS-1$ //$NON-NLS-2$
            words = lastWord.split(",");  //$NON-NLS-1$
            lastWord = words[words.length - 1];
        }
    }

    /**
     * @param lastFromDefinition
     * @return expanded alias
     */
    private String expandAlias(final String lastFromDefinition) {
        // Example: curWord "x.co" with the definition "FROM s.t x" gives actualAlias "x",
        // extraWords "co" and the words [FROM, s.t, x]; index 2 matches, so the result is "s.t
        // .co". The result is null when no word from index 2 on equals the alias.
        String alias = null;
        final String[] aliasArray = curWord.split("\\.");
        if (aliasArray.length != 0) {
            final String actualAlias = aliasArray[0];
            final String extraWords = (aliasArray.length > 1) ? aliasArray[1] : "";
            final String[] lastFromDefinitionWords = lastFromDefinition.replace("\n", " ").split(" +");

            // Starts at index 2 because word 0 is the keyword and word 1 is the first table, so an
            // alias is at least the third word.
            for (int i = 2; i < lastFromDefinitionWords.length; i++) {
                // Commas and double quotes are ignored, and case does not matter, when a word is
                // compared with the alias.
                if (lastFromDefinitionWords[i].replace(",", "").replace("\"", "").trim().equalsIgnoreCase(actualAlias.replace("\"", "").trim())) {
                    alias = ((i - 1 > 0) ? lastFromDefinitionWords[i - 1] + " " : "") + "." + extraWords;
                    break;
                }
            }
        }
        return alias;
    }

    private boolean calaculateColumnProposals(final ArrayList<ICompletionProposal> proposals, final List<? extends Schema> targetSchemas,
            final int offset, final String expandedAlias) {
        String wordForProposal;
        if (expandedAlias != null) {
            // An expanded alias needs two dots, one in schema.table and one before the column
            // part, to be usable.
            if (StringUtils.countMatches(expandedAlias, ".") < 2) {
                return false;
            }
            wordForProposal = expandedAlias.substring(0, expandedAlias.lastIndexOf('.'));
            wordlength = curWord.length();
        } else if (StringUtils.countMatches(curWord, ".") > 1) {
            wordForProposal = curWord.substring(0, curWord.lastIndexOf('.'));
            wordlength = curWord.length();
        } else {
            wordForProposal = lastWord;
            // The previous word, one whitespace character and the current word are all replaced:
            // "S.T" and "c" give 3 + 1 + 1 = 5.
            wordlength = wordForProposal.length() + curWord.length() + 1;
        }
        // Quotes are removed only after the length is taken, so they stay inside the replaced
        // range.
        curWord = curWord.replace("\"", "");

        return calculateColumnProposals(proposals, targetSchemas, offset, expandedAlias, wordForProposal);

    }

    private boolean calculateColumnProposals(final ArrayList<ICompletionProposal> proposals, final List<? extends Schema> targetSchemas,
            final int offset, final String expandedAlias, final String wordForProposal) {

        // wordForProposal always contains a dot on every path that calls this; the text before the
        // first dot is the schema and the rest is the table, both with quotes blanked and trimmed.
        final String schemaName = wordForProposal.substring(0, wordForProposal.indexOf('.')).replace('"', ' ')
                    .trim();
        final String tableName = wordForProposal.substring(wordForProposal.indexOf('.') + 1, wordForProposal.length())
                    .replace('"', ' ').trim();
        final String columName;

        // Without an alias the column prefix follows the last dot of the current word; with an
        // alias it follows the last dot of the expanded alias.
        if (expandedAlias == null) {
            columName = curWord.substring(curWord.lastIndexOf('.') + 1, curWord.length()).replace('"', ' ').trim()
                        .toLowerCase();
        } else {
            columName = expandedAlias.substring(expandedAlias.lastIndexOf('.') + 1, expandedAlias.length())
                        .replace('"', ' ').trim().toLowerCase();
        }
        for (final Schema s : targetSchemas) {
            if (s.getName().replace('"', ' ').equalsIgnoreCase(schemaName)) {
                final List<Table> tables = s.getTables();

                int lengthAdditive = 0;
                if ((nextChar != null) && (nextChar == '"')) {
                    lengthAdditive = 1;
                }
                int added = 0;
                for (final Table table : tables) {
                    final String name = table.getName();
                    if (name.equalsIgnoreCase(tableName)) {
                        final List<String> columnNames;
                        try {
                            // Column names are requested from the backend on each request, not
                            // taken from the cached schema list.
                            columnNames = sourceViewer.getContentProvider().getBackEnd().getSchemaService()
                                    .getTableColumnNames(table.getFullName(), false, false);
                        } catch (final BackEndException e) {
                            logger.error("Failed to get columnNames for table: " + table.getFullName(), e);
                            // On a backend error a single placeholder proposal is shown and true
                            // is returned, so no fallback runs.
                            proposals.add(new CompletionExceptionProposal());
                            return true;
                        }
                        for (final String column : columnNames) {
                            // An empty prefix lists every column, up to a cap of 100 per table.
                            if (columName.isEmpty() || column.toLowerCase().startsWith(columName)) {
                                if (expandedAlias == null) {
                                    proposals.add(new SQLEscapedCompletionProposal(column, s.getName() + '.' //$NON-NLS-1$
                                                + table.getName() + '.' + column, offset - wordlength, wordlength + lengthAdditive,
                                                columnIcon));
                                } else {
                                    // The alias form keeps what the user typed up to the first
                                    // dot, so "x.co" is completed as "x." plus the column name.
                                    proposals.add(new SQLEscapedCompletionProposal(column, curWord.substring(0, curWord.indexOf('.') + 1)
                                                + column, offset - wordlength, wordlength + lengthAdditive, columnIcon));
                                }
                                added++;
                                if (added > 99) {
                                    break;
                                }
                            }
                        }
                        // Returning true once the table matches, even with no matching column,
                        // stops the later lookups.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean calculateTableProposals(final ArrayList<ICompletionProposal> proposals, final List<? extends Schema> targetSchemas,
            final int offset, final String curWord) {
        // Needs exactly one dot, as in schema.tablePrefix; any other input returns false and adds
        // nothing.
        if (curWord.contains(".") && (StringUtils.countMatches(curWord, ".") == 1)) { //$NON-NLS-1$
            final String schemaname = curWord.substring(0, curWord.indexOf('.')).replace('"', ' ').trim();
            final String tablename = curWord.substring(curWord.indexOf('.') + 1, curWord.length()).toLowerCase();

            for (final Schema s : targetSchemas) {
                if (s.getName().replace('"', ' ').equalsIgnoreCase(schemaname)) {
                    final List<Table> tables = s.getTables();

                    int lengthAdditive = 0;
                    if ((nextChar != null) && (nextChar == '"')) {
                        lengthAdditive = 1;
                    }
                    int added = 0;
                    for (final Table table : tables) {
                        final String name = table.getName();
                        // The prefix match ignores case, and at most 100 tables are added per
                        // call.
                        if (tablename.isEmpty() || name.toLowerCase().startsWith(tablename)) {
                            // SQLEscapedCompletionProposal escapes the full schema.table name and
                            // appends a space.
                            proposals.add(new SQLEscapedCompletionProposal(name, s.getName() + '.' + name, offset - wordlength,
                                        wordlength + lengthAdditive, (table.getType() == Table.Type.TABLE) ? tableIcon : viewIcon));
                            added++;
                            if (added > 99) {
                                break;
                            }
                        }
                    }
                    // True means the schema matched, whether or not any table did.
                    return true;
                }
            }
        }
        return false;
    }

    private boolean calculateProcProposals(final ArrayList<ICompletionProposal> proposals, final List<? extends Schema> targetSchemas,
            final int offset, final String curWord) {
        if (curWord.contains(".") && (StringUtils.countMatches(curWord, ".") == 1)) { //$NON-NLS-1$
            final String schemaname = curWord.substring(0, curWord.indexOf('.')).replace('"', ' ').trim();
            final String procname = curWord.substring(curWord.indexOf('.') + 1, curWord.length()).toLowerCase();

            for (final Schema s : targetSchemas) {
                if (s.getName().replace('"', ' ').equalsIgnoreCase(schemaname)) {
                    // Procedures and functions are proposed together; the new list keeps the
                    // schema's own procedure list from being extended.
                    final List<Table> procsAndFuncs = new ArrayList<Table>(s.getProcedures());
                    procsAndFuncs.addAll(s.getFunctions());

                    int lengthAdditive = 0;
                    if ((nextChar != null) && (nextChar == '"')) {
                        lengthAdditive = 1;
                    }
                    int added = 0;
                    for (final Table proc : procsAndFuncs) {
                        final String name = proc.getName();
                        if (procname.isEmpty() || name.toLowerCase().startsWith(procname)) {
                            proposals.add(new SQLProcedureCompletionProposal(proc, sourceViewer, offset - wordlength,
                                        wordlength + lengthAdditive, (proc.getType() == Table.Type.FUNCTION) ? functionIcon : procedureIcon));
                            added++;
                            if (added > 99) {
                                break;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean calculateSchemaProposals(final ArrayList<ICompletionProposal> proposals, final List<? extends Schema> targetSchemas,
            final int offset, final Image icon, final String curWord) {

        // Quotes become spaces and are trimmed, so '"sy' and 'sy' match the same schemas; an empty
        // input matches every schema.
        final String userInput = curWord.toLowerCase().replace('"', ' ').trim();
        final int inputLength = userInput.length();
        int added = 0;
        for (final Schema schema : targetSchemas) {
            final String name = schema.getName();
            if (name.toLowerCase().startsWith(userInput)) {
                // The schema name is passed with a trailing dot and replaces inputLength
                // characters before the caret.
                proposals.add(new SQLChainedCompletionProposal(name + '.', offset - inputLength, inputLength, sourceViewer, icon));
                added++;
                if (added > 99) {
                    break;
                }
            }
        }
        return added > 0;
    }

    /**
     * @param offset
     * @return true if the user just typed whitespace and no proposals should be shown
     */
    private boolean pressedSpace(final int offset) {
        try {
            // check if the previous character was a space
            if (!Character.isWhitespace(doc.getChar(offset - 1))) {
                return false;
            }
        } catch (final BadLocationException e) {
            // At offset 0 there is no previous character, so getChar throws and proposals are
            // allowed.
            return false;
        }
        // When the editor reports isOpenAssistant, a space does not suppress proposals.
        if (sourceViewer.isOpenAssistant()) {
            return false;
        }
        // After these keywords a space is where names are expected, so proposals go ahead;
        // PROCEDURE is not in this list.
        if (lastWord.equalsIgnoreCase(FROM) || lastWord.equalsIgnoreCase(JOIN) || lastWord.equalsIgnoreCase(EXEC) ||
                lastWord.equalsIgnoreCase(EXECUTE) || lastWord.equalsIgnoreCase(CALL)) {
            return false;
        }
        return true;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        // Space is an activation character, which is why pressedSpace filters out most requests
        // that a space triggers.
        return new char[] {'.', ' ', '\b'};
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    @Override
    public IContextInformation[] computeContextInformation(final ITextViewer viewer, final int offset) {
        return null;
    }

    private void retrieveData() {

        try {
            // Any exception is logged and the lists keep their previous values, which are null if
            // no fetch has succeeded.
            final IBackEnd backEnd = sourceViewer.getContentProvider().getBackEnd();
            schemas = backEnd.getSchemaService().getSchemas();

            virtualSchemas = backEnd.getSchemaService().getVirtualSchemas();
        } catch (final Exception e) {
            logger.error("Failed to retrieve data", e);
        }
    }

    /**
     * Shown when column names cannot be fetched; it has no selection or image, and applying it
     * leaves the document unchanged.
     */
    private final class CompletionExceptionProposal implements ICompletionProposal {

        @Override
        public Point getSelection(final IDocument document) { return null; }

        @Override
		public Image getImage() { return null; }

        @Override
		public String getDisplayString() { return "Unable to generate the proposals at the moment."; }

        @Override
		public IContextInformation getContextInformation() { return null; }

        @Override
		public String getAdditionalProposalInfo() { return null; }

        @Override
		public void apply(final IDocument document) { }
    }
}
