/*
 * Backs one SQL editor part in an Eclipse e4 workbench. It restores and persists the editor text,
 * dirty flag, script-file state and query history in a preference node of its own, and drives
 * query execution, sorting, and plan and lineage display. Statements are cut from the editor text
 * by a configurable separator. runQueryInternal records history and then hands the text to a new
 * SQLEditorQueryRunner on its own thread, passing this part as the provider of a lazily created
 * JdbcSession. Workbench events switch the view between ACTIVE and DISABLED on back-end changes,
 * flush state on save requests, and close a runner's connection after 30 minutes;
 * createPartControls must run first, since it sets prefs, the view and the script controller that
 * the other members rely on.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.IJdbcSessionProvider;
import com.tellenia.dv.gui.admin.backend.Queries.JdbcSession;
import com.tellenia.dv.gui.admin.backend.Queries.QueryService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.SQLStringSplitter;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.SerializationManager;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.DataLineageParser;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.LineagePlanLabelProvider;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.PlanLabelProvider;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.PlanNode;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.QueryPlanParser;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLEditorPart implements IJdbcSessionProvider {
    
    /**
     * Shown in the info area instead of a graph when the back end returns empty lineage XML for
     * the chosen statement.
     */
    private static final String DATA_LINEAGE_WARNING_MESSAGE = "Data lineage cannot be generated for this query.\n"
                                                                + "Probably query is of the type not supported by data lineage: "
                                                                + "DDL queries, "
                                                                + "SELECT INTO, "
                                                                + "INSERT, "
                                                                + "UPDATE or "
                                                                + "DELETE.";

    /** Time after which the connection used by a running query of the part will be closed */
    private static final int OPEN_CONNECTION_TIMEOUT_IN_MINUTES = 30;
    
    /**
     * View states set through view.setState: RUNNING while a runner executes, ACTIVE when the back
     * end is initialized and idle, DISABLED otherwise.
     */
    public enum State {
        DISABLED, RUNNING, ACTIVE
    }
    
    private static Logger logger = LoggerFactory.getLogger(SQLEditorPart.class);
    
    public static final String PART_ID_PREFIX = "com.tellenia.dv.gui.admin.studio.part.SQLEditor";
    
    /**
     * Keys in the per-part preference node: SQL_PROPERTY holds the editor text as last flushed and
     * HISTORY_PROPERTY the serialized history array, while DIRTY_PROPERTY is kept in the MPart
     * persisted state instead.
     */
    private static final String SQL_PROPERTY = "currentSQL";
    private static final String HISTORY_PROPERTY = "historySQL";
    public static final String DIRTY_PROPERTY = "dirty";
    
    /**
     * Key for the script controller's string state, written only once the script is no longer new.
     */
    private static final String SCRIPT_FILE_CONTROLLER_STATE = "scriptFileControllerState";
    
    public static Integer LIMIT_MINIMUM = Integer.valueOf(1);
    public static Integer LIMIT_INCREMENT = Integer.valueOf(10);
    public static Integer LIMIT_DEFAULT = Integer.valueOf(100);
    
    @Inject
    private IEclipseContext context;
    
    @Inject
    private ESelectionService selectionService;
    
    /**
     * A null or empty preference falls back to ";;" in getStatementSeparator.
     */
    @Inject
    @Preference(value = "ui.sqleditor.separator")
    private String separator;
    
    @Inject
    MDirtyable dirty;
    
    @Inject
    IBackEnd backEnd;
    
    @Inject
    @Preference(value = "ui.sqleditor.pagesize")
    private int pageSize;
    
    @Inject
    @Preference(value = "ui.sqleditor.historysize")
    private int historySize;
    
    /**
     * Replaced in createPartControls by a direct read of the application preference node, with
     * IAppConstants supplying the default.
     */
    @Inject
    @Preference(value = "ui.sqleditor.showQueryInfoBar")
    private boolean shouldCreateInfoBar;
    
    /**
     * WritableList is an observable list; the oldest entries sit at index 0 and are dropped first.
     */
    private final WritableList<String> queryHistory = new WritableList<>();
    /**
     * SWT.NONE with index -1 means unsorted; sortColumn toggles between SWT.UP and SWT.DOWN, and
     * both values go to every new runner.
     */
    private int sortDirection = SWT.NONE;
    private int sortColumnIndex = -1;
    /**
     * Runner and thread of the latest execution; cancelBackgroundExecution clears both together,
     * and getRowCount and checkOpenQueries read the runner.
     */
    private SQLEditorQueryRunner currentQueryRunner;
    private Thread currentQueryThread;
    
    private String lastExecutedQuery;
    /**
     * Last text seen by the document listener; flushQueryHistory persists this copy, not the live
     * view text.
     */
    private String editorText = "";
    
    private IEclipsePreferences prefs;
    private ScriptFileController scriptFileController;
    private boolean closed = false;
    private MPart part;
    
    private JdbcSession jdbcSession;
    private SQLEditorPartView view;
    /**
     * Hand-off from the progress-dialog worker in fetchXMLString to showExplainedQuery, so a
     * BackEndException caught in the worker can be rethrown by the caller.
     */
    private String xmlString;
    private Exception fetchingXMLException;
    
    /**
     * Baseline for the dirty flag; it stays null when the part was restored dirty, so any text
     * compares unequal and the part stays dirty until it is saved or a file is opened.
     */
    private String initialScript;
    /**
     * Row-count clamp read by getRowCount; loaded from application preferences in
     * createPartControls and replaced by setLimit.
     */
    private boolean limitEnabled;
    private int limit;
    
    private Composite parent;
    
    @PostConstruct
    public void createPartControls(final Composite parent, MPart part) {
        this.part = part;
        this.parent = parent;
        
        // Preferences are scoped by the part's element id, so each editor part keeps its own text
        // and history; this must be set before readQueryHistory runs.
        prefs = InstanceScope.INSTANCE.getNode(part.getElementId());
        
        readQueryHistory();
        
        // Registers this part before SQLEditorWizards is made from the same context, so it can be
        // injected there.
        context.set(SQLEditorPart.class, this);
        
        SQLEditorWizards wizardsHelper = ContextInjectionFactory.make(SQLEditorWizards.class, context);
        
        scriptFileController = new ScriptFileController(parent.getShell(), backEnd);
        
        shouldCreateInfoBar = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
                .getBoolean("ui.sqleditor.showQueryInfoBar", IAppConstants.DEFAULT_SQLEDITOR_SHOW_QUERY_INFO_BAR);
        
        view = new SQLEditorPartView(parent, this, wizardsHelper, selectionService, context, backEnd, shouldCreateInfoBar);
        
        view.setState(backEnd.isInitialized() ? State.ACTIVE : State.DISABLED);
        
        view.addModifyListener(new IDocumentListener() {
            
            @Override
            public void documentChanged(DocumentEvent event) {
                onTextChanged();
            }
            
            @Override
            public void documentAboutToBeChanged(DocumentEvent event) {
            }
        });
        
        // Restores only when saved text exists; a missing DIRTY_PROPERTY gives
        // Boolean.valueOf(null), which is false.
        if (!prefs.get(SQL_PROPERTY, "").isEmpty()) {
            setQuery(prefs.get(SQL_PROPERTY, ""));
            if(!prefs.get(SCRIPT_FILE_CONTROLLER_STATE, "").isEmpty())
                scriptFileController.setStateAsString(prefs.get(SCRIPT_FILE_CONTROLLER_STATE, ""));
            boolean persistedDirtyFlag = Boolean.valueOf(part.getPersistedState().get(DIRTY_PROPERTY));
            dirty.setDirty(persistedDirtyFlag);
        }
        
        //must clear undo queue after setting query text
        view.clearUndoHistory();
        
        // The baseline is taken only for a clean part; a part restored as dirty keeps
        // initialScript null (see the field).
        if (!dirty.isDirty())
            initialScript = view.getEditorText();
        
        IEclipsePreferences appPrefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        // The current field values, 0 and false, are the defaults when the application preferences
        // have no entry.
        limit = appPrefs.getInt("ui.sqleditor.maxlimit", limit);
        limitEnabled = appPrefs.getBoolean("ui.sqleditor.ismaxlimit", limitEnabled);
    }

    /**
     * Dirty means the text differs from the baseline, so editing it back to exactly the loaded or
     * saved script clears the flag again.
     */
    public void onTextChanged() {
        editorText = view.getEditorText();
        dirty.setDirty(!editorText.equals(initialScript));
    }

    /**
     * Called by the workbench on save; a script that was never saved goes through save-as, and the
     * returned flag reports whether saving succeeded.
     */
    @Persist
    private boolean persist() {
        if (!scriptFileController.isNew())
            return saveToFile();
        else
            return saveToFileAs();
    }

    public WritableList<String> getQueryHistory() {
        return queryHistory;
    }
    
    @Focus
    public void setFocused(){
        view.setFocused();
    }
    
    /**
     * Callers compare text ends against this value and subtract its length, so it is never empty;
     * with the preference unset, "a;;b" splits at ";;".
     */
    public String getStatementSeparator(){
        if(separator == null || separator.isEmpty())
            return ";;";
        else
            return separator;
    }
    
    /**
     * Removes one trailing separator after trimming: "select 1 ;;  " becomes "select 1 ". Unlike
     * cleanStatement, a trailing single ';' is kept.
     */
    private String cleanupQuery(String query) {
        query = query.trim();
        if (query.endsWith(getStatementSeparator())) {
            int endIndex = query.length() - getStatementSeparator().length();
            query = query.substring(0, endIndex);
        }
        return query;
    }

    /** Explain query or data lineage depending on isDataLineage parameter */
    protected void showExplainedQuery(boolean isDataLineage) {
        // Clears the previous graph first, so an empty statement or a failure does not leave the
        // old plan on screen.
        view.showGraph(null);
        
        // A selection wins over the statement under the caret; if nothing is left after cleanup,
        // only a dialog is shown.
        String query = cleanupQuery(view.hasSelection() ? view.getSelection() : getCurrentQuery());
        if (query.isEmpty()) {
            String queryWord = isDataLineage ? "data lineage" : "plan";
            MessageDialog.openInformation(parent.getShell(), "Empty statement",
                    "Please select an SQL statement to show " + queryWord + " for.");
            return;
        }
        UiTools.safeExecute(new ExceptionExecutable() {
            
            @Override
            public void run() throws Exception {
                QueryPlanParser xpath = isDataLineage ? new DataLineageParser() : new QueryPlanParser();
                // Blocks in a modal progress dialog until the back end answers, then rethrows any
                // stored BackEndException here so safeExecute reports it with the given message.
                fetchXMLString(isDataLineage, query);
                if (fetchingXMLException != null)
                    throw fetchingXMLException;
                // For lineage, null or empty XML means an unsupported statement; for a plan, a
                // null result simply leaves the graph cleared.
                if (isDataLineage && StringUtils.isEmpty(xmlString)) {
                    view.showInfoMessage(DATA_LINEAGE_WARNING_MESSAGE);
                    return;
                }
                if (xmlString != null) {
                    PlanNode node = xpath.getRootNode(xmlString, backEnd);
                    // Label provider and mode are set before showGraph, so the new node is drawn
                    // in the matching style.
                    PlanLabelProvider labelProvider = isDataLineage ? new LineagePlanLabelProvider() : new PlanLabelProvider();
                    view.getGraph().setLabelProvider(labelProvider);
                    view.initMode(isDataLineage);
                    view.showGraph(node);
                }
            }
        }, "Unable to build query plan.", () -> ServerVersion.getServerVersion(backEnd));
    }

    private void fetchXMLString(boolean isDataLineage, final String query) throws Exception, InterruptedException {
        fetchingXMLException = null;
        // run(true, false, ...) forks the work off the UI thread and offers no cancel; the monitor
        // only shows an indeterminate task.
        ProgressMonitorDialog progressDialog= new ProgressMonitorDialog(parent.getShell());
        progressDialog.run(true, false, monitor -> {
                String taskName = isDataLineage ? "Fetching data lineage..." : "Fetching query plan...";
                monitor.beginTask(taskName, IProgressMonitor.UNKNOWN); 
                QueryService service = backEnd.getQueryService();
                try {
                    xmlString = isDataLineage ? service.explainQueryLineage(query) : service.explainQueryPlan(query);
                } catch (BackEndException e) {
                    fetchingXMLException = e;
                    return;
                } finally {
                    monitor.done();
                }
        });
    }
    
    public boolean openFile() {
        // Null means no script was opened, and the editor is left unchanged.
        String sqlScript = scriptFileController.openFile();
        if(sqlScript != null){
            // The baseline is updated before the text, so any change notification compares against
            // the new script; clearing undo history keeps undo from bringing back the previous
            // text.
            initialScript = sqlScript;
            setQuery(sqlScript);
            
            view.clearUndoHistory();
            
            part.setLabel(scriptFileController.getFileName());
            part.setTooltip("Sql Editor - " + scriptFileController.getFileName());
            
            dirty.setDirty(false);
            
            return true;
        }
        return false;
    }

    public void showLineage() {
        view.showLineage();
    }

    public boolean saveToFile(){
        // The third argument, false here and true in saveToFileAs, is the only difference between
        // the two methods; on success the saved text becomes the new baseline and the label
        // follows the file name.
        if(scriptFileController.saveFile(view.getEditorText(), part.getLabel(), false)){
            initialScript = view.getEditorText();
            part.setLabel(scriptFileController.getFileName());
            part.setTooltip("Sql Editor - " + scriptFileController.getFileName());
            
            dirty.setDirty(false);
            
            return true;
        }
        return false;
    }

    public boolean saveToFileAs() {
        if (scriptFileController.saveFile(view.getEditorText(), part.getLabel(), true)) {
            initialScript = view.getEditorText();
            part.setLabel(scriptFileController.getFileName());
            part.setTooltip("Sql Editor - " + scriptFileController.getFileName());
            
            dirty.setDirty(false);
            
            return true;
        }
        return false;
    }
    
    @Inject
    @Optional
    void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
        // A disconnect sets DISABLED first, and cancelBackgroundExecution reactivates the view
        // only if backEnd still reports itself initialized. Dropping the session makes getSession
        // open a fresh one later.
        view.setState(initiazed ? State.ACTIVE : State.DISABLED);
        if (!initiazed) {
            //in case of backend initialization/disconnection we need to free all connections to server and clear resources
            cancelBackgroundExecution();
            if (jdbcSession != null) {
                jdbcSession.close();
                jdbcSession = null;
            }
        }
    }

    
    @PreDestroy
    private void preDestroy(){
        // Releases the session and marks the part closed, which isClosed reports afterwards.
        if(jdbcSession != null)
            jdbcSession.close();
        closed = true;
    }
    
    public boolean isClosed(){
        return closed;
    }
    
    public void runQuery() {
        // Runs the whole editor text, not just the statement under the caret.
        runQueryInternal(view.getEditorText(), false);
    }
    
    public void appendAndRunQuery(String query){
        // The appended text ends with a separator, but only the given query is run, not the whole
        // editor.
        appendQuery(query, true);
        runQueryInternal(query, false);
    }
    
    /**
     * Example with ";;": editor "select 1" and query "select 2" give "select 1 ;;", two line
     * breaks, then "select 2". If the editor already ends with ";;", only the line breaks are
     * added, and an empty editor becomes just the query; %n is the platform line separator.
     */
    public void appendQuery(String query, boolean appendStatementSeparator){
        String editorText = view.getEditorText();
        if(!editorText.trim().isEmpty() && editorText.trim().endsWith(getStatementSeparator()))
            editorText = String.format("%s%n%n%s", editorText, query);
        else if(!editorText.trim().isEmpty())
            editorText = String.format("%s %s%n%n%s", editorText, getStatementSeparator(), query);
        else
            editorText = query;
        
        if(appendStatementSeparator)
            editorText += getStatementSeparator();
            
        view.setEditorText(editorText);
    }
    
    public void setQuery(String query) {
        
        view.setEditorText(query);
    }
    
    public void runCurrentQueryOrSelectedText() {
        if(view.hasSelection()){
            runQueryInternal(view.getSelection(), false);
        } else {
            String currentQuery = getCurrentQuery();
            // A blank current statement runs nothing, while a selection is passed on as is.
            if (!currentQuery.trim().isEmpty())
                runQueryInternal(currentQuery, false);
        }
    }
    
    public void setWrapEnabled(boolean wrap) {
        view.setWrapEnabled(wrap);
    }
    
    public String getCurrentQuery(){
        String[] commands = SQLStringSplitter.split(view.getEditorText(), getStatementSeparator());
        
        int offset = view.getCarretOffset();
        
        // Adds up each statement's length plus the separator length and returns the first
        // statement whose running total reaches the caret. Example with ";;" and statements of
        // lengths 5 and 7: the totals are 7 and 16, so caret 7 picks the first, caret 8 the
        // second, and a caret past 16 gives "".
        int processed = 0;
        for(int i = 0; i < commands.length; i++){
            processed += commands[i].length();
            processed += getStatementSeparator().length();
            
            if(processed >= offset){
                return commands[i];
            }
            
        }
        
        return "";
    }
    
    protected void runQueryInternal(String query, boolean dontRecordQuery) {
        // Nothing runs while the back end is not initialized or the query is empty; the result
        // panel is cleared only after these checks.
        if (!backEnd.isInitialized())
            return;
        
        if (query.isEmpty())
            return;
        
        view.clearResultPanel();
        
        // Duplicates are neither re-added nor moved. Before adding, the oldest entries are removed
        // until there is room, so 50 stored entries with a size of 50 lose one; each new entry
        // then flushes all state to preferences.
        if (!queryHistory.contains(query) && !dontRecordQuery) {
            while (queryHistory.size() >= getHistorySize())
                queryHistory.remove(0);
            
            queryHistory.add(query);
            flushQueryHistory();
        }
        
        // Recording the query also resets sorting, so the next sortColumn on it starts ascending.
        if (!dontRecordQuery) {
            lastExecutedQuery = query;
            sortDirection = SWT.NONE;
            sortColumnIndex = -1;
        }
        
        startBackgroundExecution(query, false, null);
    }
    
    /**
     * Each execution gets a new thread. The runner receives a snapshot of page size, separator and
     * sort settings, plus this part as its session provider, and the single start time is shared
     * with the info bar timer.
     */
    protected void startBackgroundExecution(String query, boolean testBeforeExecution, ISQLExceptionHandler handler) {
        view.setState(State.RUNNING);
        
        currentQueryRunner = new SQLEditorQueryRunner(query, pageSize, getStatementSeparator(), sortColumnIndex, sortDirection, testBeforeExecution,
                this, backEnd, view, handler, System.currentTimeMillis());
        currentQueryThread = new Thread(currentQueryRunner);
        currentQueryThread.start();
        
        if (shouldCreateInfoBar) {
            view.getQueryInfoBar().startTimer(currentQueryThread, currentQueryRunner.getStartTime());
        }
    }
    
    /** 
     * @return JDBC connection for current back end server.
     */
    @Override
    public JdbcSession getSession() throws SQLException {
        // The session is created lazily and reused across runs; an invalid one is closed and
        // replaced. It is also closed on disconnect and in preDestroy.
        if(jdbcSession == null) {
            jdbcSession = backEnd.getQueryService().createJdbcSession(false);
        } else if(!jdbcSession.isValid()){
            jdbcSession.close();
            jdbcSession = backEnd.getQueryService().createJdbcSession(false);
        }
        return jdbcSession;
    }

    /**
     * Locks the part and then the runner, and clears both references so getRowCount and
     * checkOpenQueries no longer see a running query.
     */
    synchronized void cancelBackgroundExecution() {
        if (currentQueryRunner != null) {
            synchronized (currentQueryRunner) {
                currentQueryRunner.cancel();
                currentQueryRunner = null;
                currentQueryThread.interrupt();
                currentQueryThread = null;
                
                if (shouldCreateInfoBar)
                    view.getQueryInfoBar().showQueryInterrupted();
                    
                // After a disconnect the view stays DISABLED, because this branch runs only while
                // the back end reports it is initialized.
                if (backEnd.isInitialized()) {
                    view.setState(State.ACTIVE);
                }
            }
        }
    }
    
    public void sortColumn(int sortDirection, int columnIndex) {
        try {
            // canSort signals an unsortable last query with IllegalArgumentException; its message
            // is shown and the sort state is left unchanged.
            SortHelper.canSort(lastExecutedQuery, getStatementSeparator());
        } catch (IllegalArgumentException e) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                                          "Sorting not allowed",
                                           e.getMessage());
            return;
        }
        this.sortColumnIndex = columnIndex;
        // toggles between ascending and descending order
        this.sortDirection = this.sortDirection == SWT.UP ? SWT.DOWN : SWT.UP;
        String orderedQuery = createOrderByQuery(lastExecutedQuery, sortColumnIndex, this.sortDirection);
        ISQLExceptionHandler exceptionHandler = new ISQLExceptionHandler() {
            
            @Override
            public void handleSQLException(SQLException e) {
                // A failed sorted run resets sorting, so the next click starts ascending again.
                SQLEditorPart.this.sortDirection = SWT.NONE;
                sortColumnIndex = -1;
                
                //make sure that the dialog is opened in the GUI thread
                Display.getDefault().syncExec(new Runnable() {
                    
                    @Override
                    public void run() {
                        MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                                                      "Not supported",
                                                      "Sort operation for current query is not supported.");
                    }
                });
            }
        };
        startBackgroundExecution(orderedQuery, true, exceptionHandler);
    }
    
    /**
     * Example: "SELECT * FROM t LIMIT 10;;" is cleaned to "SELECT * FROM t LIMIT 10", and column 2
     * descending gives "SELECT * FROM t  order by 2 DESC LIMIT 10". Without a LIMIT, the clause
     * goes before a top-level OPTION, otherwise at the end; a keyword at index 0 counts as absent
     * because of the > 0 tests.
     */
    private String createOrderByQuery(String lastExecutedQuery, int columnIndex, int sortDirection) {
        String sortOrder = sortDirection == SWT.DOWN ? " DESC " : " ASC ";
        String cleaned = cleanStatement(lastExecutedQuery);
        StringBuilder sb = new StringBuilder(cleaned);
        String orderByClause = new StringBuilder(" order by ").append(columnIndex).append(sortOrder).toString();
        // query has LIMIT clause, or else OPTION clause (which follows LIMIT)
        if (clauseStart(cleaned, "LIMIT") > 0) { //$NON-NLS-1$
            int pos = clauseStart(cleaned, "LIMIT"); //$NON-NLS-1$
            sb.insert(pos, orderByClause);
        } else if (clauseStart(cleaned, "OPTION") > 0) { //$NON-NLS-1$
            int pos = clauseStart(cleaned, "OPTION"); //$NON-NLS-1$
            sb.insert(pos, orderByClause);
        } else {
            sb.append(orderByClause);
        }
        return sb.toString();
    }

    /**
     * Start of the keyword as a whole word outside quotes and parentheses, or -1, so a name,
     * literal or subquery holding the word is passed over.
     */
    private static int clauseStart(String statement, String keyword) {
        // Quoted text is skipped by jumping to the next matching quote, or to the end if it is
        // unclosed, and depth counts parentheses. In "SELECT x FROM (SELECT y LIMIT 1) s LIMIT 5"
        // only the second LIMIT is found; matching ignores case.
        int depth = 0;
        for (int i = 0; i < statement.length(); i++) {
            char c = statement.charAt(i);
            if (c == '\'' || c == '"') {
                int end = statement.indexOf(c, i + 1);
                i = end < 0 ? statement.length() : end;
            } else if (c == '(' || c == ')') {
                depth += c == '(' ? 1 : -1;
            } else if (depth == 0 && statement.regionMatches(true, i, keyword, 0, keyword.length())
                    && (i == 0 || !isWordPart(statement.charAt(i - 1)))
                    && (i + keyword.length() == statement.length() || !isWordPart(statement.charAt(i + keyword.length())))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * '.' counts as part of a word, so a qualified name such as t.limit is not taken for the
     * keyword.
     */
    private static boolean isWordPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /**
     * Removes one trailing separator and then one trailing ';', so with ";;" the text "x;;;"
     * becomes "x".
     */
    private String cleanStatement(String statement) {
        String trimmed = statement.trim();
        if (trimmed.endsWith(getStatementSeparator())) {
            trimmed = trimmed.substring(0, trimmed.length() - getStatementSeparator().length());
        }
        if (trimmed.endsWith(";")) { //$NON-NLS-1$
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    public static String generateId() {
        // The id is the prefix, a dot and the current time in milliseconds; it names the part's
        // preference node read in createPartControls.
        return new StringBuilder(PART_ID_PREFIX).append(".").append(System.currentTimeMillis()).toString();
    }

    public void formatText() {
        view.formatText();
    }

    // sizes below 20 fall back to a history of 1000 entries
    protected int getHistorySize() {
        return historySize < 20 ? 1000 : historySize;
    }
    
    @PreDestroy
    public void flushQueryHistory(){
        // History is saved only when serialization returns bytes. The editor text comes from the
        // editorText field, and the dirty flag goes to the MPart persisted state that
        // createPartControls reads back.
        byte[] serialized = SerializationManager.serialize(queryHistory.toArray(new String[queryHistory.size()]));
        if(serialized != null)
            prefs.putByteArray(HISTORY_PROPERTY, serialized);
        prefs.put(SQL_PROPERTY, editorText);
        part.getPersistedState().put(DIRTY_PROPERTY, Boolean.toString(dirty.isDirty()));
        // Script state is written only for a saved script; otherwise an earlier value under this
        // key is left in place.
        if(!scriptFileController.isNew())
            prefs.put(SCRIPT_FILE_CONTROLLER_STATE, scriptFileController.getStateAsString());
        try {
            // A failed flush is only logged.
            prefs.flush();
        } catch (BackingStoreException e) {
            logger.error(new StringBuilder("SQL Editor preferences not flushed. Cause: ").append(e.getMessage()).toString());
        }
    }
    
    @Inject
    @Optional
    void saveState(@UIEventTopic("EVENTTOPIC_SAVE_STATE") Boolean saveState)
    {
        // Flushes on every save-state event, whatever the payload.
        flushQueryHistory();
    }
    
    public void readQueryHistory(){
        try{
            // A missing key yields an empty array. Any failure, including a failed cast to
            // String[], deletes the stored history, and a failed flush of that removal is ignored.
            byte[] serializaedLayoutInfo = prefs.getByteArray(HISTORY_PROPERTY, new byte[]{});
            String[] deserialized = (String[])SerializationManager.deserialize(serializaedLayoutInfo);
            
            if(deserialized != null){
                for(String string: deserialized)
                    queryHistory.add(string);
            }
        }catch(Exception e){
            //if deserialization fails delete the stored history
            prefs.remove(HISTORY_PROPERTY);
            try {
                prefs.flush();
            } catch (BackingStoreException ex) {
            }
        }
    }
    
    public boolean isActive(){
        return view.isActive();        
    }

    /**
     * If there is a query currently executing and it is longer then 
     * OPEN_CONNECTION_TIMEOUT_IN_MINUTES JDBC connection to the back end is
     *  closed. 
     */
    @Inject
    @Optional
    void checkOpenQueries(@UIEventTopic("EVENTTOPIC_1MINUTE_PERIOD_TICK") Boolean flag) {
        // Checked on each one-minute tick: a query started 30 minutes and 20 seconds ago counts as
        // 30 whole minutes, so its connection is closed. The runner reference itself is kept.
        if (currentQueryRunner != null) {
            long durationOfTheQuery = System.currentTimeMillis() - currentQueryRunner.getStartTime();
            if (TimeUnit.MILLISECONDS.toMinutes(durationOfTheQuery) >= OPEN_CONNECTION_TIMEOUT_IN_MINUTES) {
                currentQueryRunner.closeConnection();
            }
        }
    }

    public Integer getRowCount() {
        // Null when nothing has run or the runner reports no count; with the limit enabled at 100,
        // a count of 250 is reported as 100.
        if (currentQueryRunner == null)
            return null;

        Integer rowCount = currentQueryRunner.getRowCount();
        if (rowCount != null) {
            if (limitEnabled && rowCount > limit)
                rowCount = limit;
        }
        
        return rowCount;
    }

    public void setLimit(int limit, boolean enabled) {
        // The view is updated first, and later getRowCount calls use the new limit.
        view.setLimit(limit, enabled);

        this.limitEnabled = enabled;
        this.limit = limit;
    }
}
