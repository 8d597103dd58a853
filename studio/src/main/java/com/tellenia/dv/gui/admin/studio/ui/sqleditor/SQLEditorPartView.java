/*
 * Builds and drives the SQL editor part's UI: a vertical sash with a query panel (toolbar,
 * syntax-highlighted editor, hidden find/replace panel) above a result panel that switches between
 * a results/messages tab folder, a plan or lineage graph, and a centered info message. The owning
 * SQLEditorPart pushes state through setState and content through showResult, showGraph and
 * showInfoMessage, while editor key and mouse events call back into updateControls and into the
 * part. Instance-scope preferences supply the sash ratio once, and a listener tracks the undo
 * history size and whether the query information bar exists, creating or removing it on demand.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.GenericPageableResult;
import com.tellenia.dv.gui.admin.backend.Queries.PageableResult;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLContentProvider;
import com.tellenia.dv.gui.admin.studio.ui.view.GraphMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.view.LineageMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.view.PlanMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.NodePathHighlighter;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.PlanNode;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.QueryPlanGraph;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class SQLEditorPartView {

	/**
	 * Text widget of sqlSourceViewer; all text, selection and caret reads go through it.
	 */
	private StyledText sqlQueryField;
	private SQLEditor sqlSourceViewer;
	private SQLEditorFindAndReplacePanel findAndReplacePanel;
	private Composite queryPanel;
	private Composite editorPanel;
	private SashForm sashPanel;
	private GenericPageableResultListViewer resultViewer;
	private Composite parentComposite;
	private Composite rootPanel;
	private Composite resultPanel;
	private SQLEditorToolbar toolbar;
	private QueryPlanGraph graph;
	private Text infoMessage;
	private SQLEditorPart part;
	private IEclipseContext context;
	private IBackEnd backEnd;
	/**
	 * Last state passed to setState; null before the first call, so updateControls then treats the
	 * editor as neither disabled nor running.
	 */
	private SQLEditorPart.State state;
	private GraphMenuManager graphMenuManager;
	/**
	 * Bound to the graph viewer once in the constructor and later used by the deferred column
	 * highlight in showLineageFor.
	 */
	private final NodePathHighlighter highlighter;
	/**
	 * Applied to the undo manager only when clearUndoHistory runs, so a preference change does not
	 * resize the current history until then.
	 */
	private int undoRedoHistorySize;
	private IEclipsePreferences.IPreferenceChangeListener prefListener;
	
	/**
	 * Messages tab and its Text stay null until warnings are shown and go back to null when
	 * removed.
	 */
	private TabFolder detailsTabFolder;
	private TabItem messagesTab;
	private Text messagesControl;
	
	//query information bar
	private boolean shouldCreateInfoBar;
	/**
	 * Null while the preference or constructor flag disables the bar, or after removeQueryInfoBar.
	 */
	private SQLEditorQueryInformationBar queryInfoBar;

	/**
	 * Construction order matters: the editor must exist before the find/replace panel that wraps
	 * it, and the tab folder, graph, info message and info bar must all exist before
	 * showGraphView(false) toggles them.
	 */
	public SQLEditorPartView(Composite parent, SQLEditorPart sqlEditorPart,
			SQLEditorWizards wizardsHelper, ESelectionService selectionService,
			IEclipseContext context, IBackEnd backEnd, boolean shouldCreateInfoBar) {
		this.parentComposite = parent;
		this.part = sqlEditorPart;
		this.context = context;
		this.backEnd = backEnd;
		this.shouldCreateInfoBar = shouldCreateInfoBar;
		
		rootPanel = new Composite(parent, SWT.NONE);
		rootPanel.setLayout(UiTools.createZeroMarginGridLayout(1));
		
		sashPanel = new SashForm(rootPanel, SWT.VERTICAL | SWT.SMOOTH);
		sashPanel.setToolTipText("Drag to resize");
		sashPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

		queryPanel = new Composite(sashPanel, SWT.NONE);
		UiTools.adjustPartBackground(parentComposite, queryPanel);

		// Fifteen columns so the toolbar's controls share one row while the editor and
		// find/replace panel span the full width.
		GridLayout glQueryPanel = new GridLayout(15, false);
		glQueryPanel.marginWidth = 0;
		glQueryPanel.horizontalSpacing = 0;
		glQueryPanel.marginHeight = 0;
		glQueryPanel.verticalSpacing = 0;
		queryPanel.setLayout(glQueryPanel);
		
		toolbar = new SQLEditorToolbar(queryPanel, sqlEditorPart,
				wizardsHelper, this);

		createHighlightedQueryEditor();

		findAndReplacePanel = new SQLEditorFindAndReplacePanel(queryPanel, sqlSourceViewer, part);
		findAndReplacePanel.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, false, 15, 1));
		findAndReplacePanel.setToggleButton(toolbar.getFindAndReplaceButton());
		findAndReplacePanel.setVisible(false);
		// The panel is created after the editor and would follow it in grid order; moving it above
		// editorPanel places it between toolbar and editor.
		findAndReplacePanel.moveAbove(editorPanel); //need to specify at the end of definitions
		
		resultPanel = new Composite(sashPanel, SWT.NONE);
		resultPanel.setLayout(UiTools.createZeroMarginGridLayout(1));
		
		// The three result areas all fill the panel; only one is shown at a time by toggling
		// visibility and GridData.exclude.
		createDetailsTabFolder(resultPanel);
		
		graph = new QueryPlanGraph(resultPanel, selectionService, false);
		graph.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createInfoMessage(resultPanel);
		// Attached to rootPanel, so the bar sits below the sash rather than inside the result
		// panel.
		createQueryInfoBar(rootPanel);
		
		showGraphView(false);

		// Percentage of height given to the query panel, default 34, giving weights {34, 66} for
		// editor and results.
		int sqlEditorSizeRatio = InstanceScope.INSTANCE
				.getNode("com.tellenia.dv.gui.admin.studio").getInt("ui.sqleditor.sizeRatio",
						34);
		sashPanel
				.setWeights(new int[] { sqlEditorSizeRatio, 100 - sqlEditorSizeRatio });
		highlighter = new NodePathHighlighter(getGraph().getGraphViewer());
		
		initHistorySizePref(parent);
	}

	/**
	 * The Results tab always exists; a Messages tab is added beside it only when warnings arrive.
	 */
	private void createDetailsTabFolder(Composite resultPanel) {
		detailsTabFolder = new TabFolder(resultPanel, SWT.NONE);
		detailsTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		TabItem resultsTab = new TabItem(detailsTabFolder, SWT.NONE);
		resultsTab.setText("Results");
		resultsTab.setControl(createResultViewer(detailsTabFolder));
	}

	/**
	 * Creates the Messages tab lazily, then replaces its text with the given messages.
	 */
	public void showMessages(String messages) {
		createMessagesTab();
		messagesControl.setText(messages);
	}

	//create only if there are messages
	private void createMessagesTab() {
		if (messagesTab == null) {
			messagesTab = new TabItem(detailsTabFolder, SWT.NONE);
			messagesTab.setText("Messages");
			messagesTab.setControl(createMessagesControl(detailsTabFolder));
			// Relayout so the newly added tab appears at once.
			resultPanel.layout(true, true);
		}
	}
	
	/**
	 * Disposes both tab and control and nulls them, so the next createMessagesTab rebuilds them
	 * from scratch.
	 */
	private void removeMessagesTab() {
		if (messagesTab != null) {
			messagesTab.dispose();
			messagesControl.dispose();
			messagesTab = null;
			messagesControl = null;			
			resultPanel.layout(true, true);
		}
	}
	
	//delete the content without deleting the control
	private void clearMessagesControl() {
		if (messagesControl != null) {
			messagesControl.setText(""); //reset message
		}
	}
	
	//query info bar is created on demand
	private void createQueryInfoBar(Composite parent) {
		if (shouldCreateInfoBar && queryInfoBar == null) {
			queryInfoBar = new SQLEditorQueryInformationBar(parent, SWT.NONE);
			if (graph.isVisible()) {
				queryInfoBar.showQueryInfoBar(false);
			}
			
			parent.layout(true, true);
		}
	}
	
	private void removeQueryInfoBar() {
		if (queryInfoBar != null) {
			// Parent is captured before disposal because the bar cannot be queried afterwards.
			Composite parent = queryInfoBar.getParent();
			
			queryInfoBar.stopTimer(); //stop before disposing
			queryInfoBar.dispose();
			queryInfoBar = null;
			
			parent.layout(true, true);
		}
	}

	/**
	 * Builds the result list, wires lineage and sort callbacks back to this view and the part, and
	 * starts it cleared and visible.
	 */
	private GenericPageableResultListViewer createResultViewer(
			Composite parent) {
		resultViewer = new GenericPageableResultListViewer(parent, context, backEnd, this);
		resultViewer.addLineageAction(this::showLineageFor);
		resultViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Column sort requests are forwarded to the part, which performs the actual sort.
		resultViewer.setSortHandler((sortDirection, columnIndex) -> {
			part.sortColumn(sortDirection, columnIndex);
			return false;
		});

		resultViewer.clear();
		resultViewer.showPanel(true);

		return resultViewer;
	
	}
		
	private Text createMessagesControl(Composite parent) {
		messagesControl = new Text(parent, SWT.READ_ONLY | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		return messagesControl;
	}
	
	/**
	 * Reads the undo history size (default 200) and listens for later changes to it and to the
	 * info bar toggle.
	 */
	private void initHistorySizePref(Composite parent) {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
		undoRedoHistorySize = prefs.getInt("ui.sqleditor.undoredohistorysize",
				200);
		
		prefListener = event -> {
			String prefName = event.getKey();
			if ("ui.sqleditor.undoredohistorysize".equals(prefName)) {
				// Preference event values arrive as strings, so the number is parsed here.
				int newValue = Integer.parseInt((String)event.getNewValue());
				undoRedoHistorySize = newValue;
			} 
			else if ("ui.sqleditor.showQueryInfoBar".equals(prefName)) {
				// Turning the toggle on builds the bar immediately; turning it off disposes the
				// existing one.
				shouldCreateInfoBar = Boolean.valueOf((String)event.getNewValue());
				if (shouldCreateInfoBar) {
					//create (if not yet created for resent resultset)
					createQueryInfoBar(rootPanel);
				}
				else {
					removeQueryInfoBar();
				}
			}
		};
		prefs.addPreferenceChangeListener(prefListener);
		
		// Unregisters the listener when the parent goes away so the preference node no longer
		// calls into disposed widgets.
		parent.addDisposeListener(event -> prefs.removePreferenceChangeListener(prefListener));
	}

	/**
	 * Showing opens the full search-and-replace layout; hiding just makes the panel invisible.
	 */
	public void showFindAndReplacePanel(boolean show) {
		if (show) {
			findAndReplacePanel.showSearchAndReplacePanel();
		} else {
			findAndReplacePanel.setVisible(false);
		}
	}
	
	public void addModifyListener(IDocumentListener modifyListener) {
		sqlSourceViewer.getDocument().addDocumentListener(modifyListener);
	}
	
	public String getEditorText() {
		return sqlQueryField.getText();
	}
	
	/**
	 * An empty selection counts as none, so getFullScriptOrSelectedText falls back to the whole
	 * text.
	 */
	public boolean hasSelection() {
		if (sqlQueryField.getSelectionText() == null || sqlQueryField.getSelectionText().isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}

	public String getSelection() {
		return sqlQueryField.getSelectionText();
	}
	
	public void formatText() {
		sqlSourceViewer.formatText();
	}
	
	public void setWrapEnabled(boolean wrap) {
		if (sqlSourceViewer != null) {
			sqlSourceViewer.setWordWrap(wrap);
			sqlSourceViewer.setFocus();
		}
	}
	
	public String getFullScriptOrSelectedText() {
		return hasSelection() ? sqlQueryField.getSelectionText() : sqlQueryField.getText();
	}

	public int getCarretOffset() {
		return sqlQueryField.getCaretOffset();
	}

	/**
	 * State is stored even when the parent is disposed, so isActive stays accurate while widget
	 * updates are skipped.
	 */
	public void setState(SQLEditorPart.State state) {
		this.state = state;
		if (parentComposite.isDisposed()) {
			return;
		}
		
		switch (state) {
		case DISABLED:
			// Disable everything and reset results, then re-enable only the editor's parent chain
			// so its text can be selected but not edited.
			UiTools.deepEnable(parentComposite, false); 
			if (resultViewer!=null){
				resultViewer.clear();
				resultViewer.showPanel(true);
			}
			clearMessagesControl();
			updateControls();
			
			//code editor is disabled but its text should be selectable
			UiTools.recursiveEnableParent(sqlQueryField, parentComposite, true);
			setEditable(false);
			break;
		case RUNNING:
			// Disabling again after updateControls leaves the whole tree off before selectively
			// re-enabling the stop button path.
			UiTools.deepEnable(parentComposite, false);
			updateControls();
			UiTools.deepEnable(parentComposite, false);
			
			//enable stop control
			toolbar.setStopButtonVisible(true);
			toolbar.setQueryControlsEnabled(false);
			// Each container along the path to the toolbar must be enabled, or the stop button
			// stays unusable inside a disabled parent.
			queryPanel.setEnabled(true);	
			parentComposite.setEnabled(true);
			rootPanel.setEnabled(true);
			sashPanel.setEnabled(true);

			if (queryInfoBar != null) {
				queryInfoBar.setEnabled(true);
				UiTools.deepEnable(queryInfoBar, true);
			}
			
			//code editor is enabled and text should also be accessible
			setEditable(true);
			// The editor stays editable while a query runs.
			UiTools.recursiveEnableParent(sqlQueryField, parentComposite, true);
			break;
		case ACTIVE:
			// Re-enable everything, hide the stop button, then let updateControls decide whether
			// query controls are usable.
			UiTools.deepEnable(parentComposite, true);
			//hide stop control
			toolbar.setStopButtonVisible(false);
			updateControls();
			sqlQueryField.setFocus();
			
			setEditable(true);
			break;
		default:
			break;
		}
	}

	private void setEditable(boolean editable) {
		sqlSourceViewer.setEditable(editable);
	}

	/**
	 * Query controls are enabled only with non-blank text and a state that is neither DISABLED nor
	 * RUNNING; text of only spaces and newlines gives false.
	 */
	private void updateControls() {
		boolean disabled = state == SQLEditorPart.State.DISABLED;
		boolean running = state == SQLEditorPart.State.RUNNING;
		toolbar.setQueryControlsEnabled(hasText() && !disabled && !running);
	}

	public boolean hasText() {
		if (getEditorText() == null || getEditorText().trim().isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Creates the highlighted editor spanning all fifteen columns and installs its listeners for
	 * toolbar refresh, query execution and find/replace shortcuts.
	 */
	private void createHighlightedQueryEditor() {
		editorPanel = new Composite(queryPanel, SWT.BORDER);
		editorPanel.setLayout(new FillLayout());
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true,
				true, 15, 1);
		editorPanel.setLayoutData(layoutData);
		sqlSourceViewer = SQLEditor.getFullEditor(editorPanel);
		sqlSourceViewer.setSqlEditorPart(part);

		sqlSourceViewer.setContentProvider(ContextInjectionFactory.make(
				SQLContentProvider.class, context));
		sqlQueryField = sqlSourceViewer.getTextWidget();
		
		// After each click or key release the toolbar is re-evaluated, since the text may have
		// become blank or non-blank.
		sqlQueryField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				updateControls();
				
			}
		});
		sqlQueryField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updateControls();
				
			}
		});
		sqlQueryField.addVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(VerifyEvent e) {
				// Ctrl+Enter runs the current query or the selected text
				if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
						&& (e.stateMask & SWT.CTRL) != 0) {
					
					// Cancelling the key event stops Enter from inserting a newline before the
					// query runs.
					e.doit = false;
					part.runCurrentQueryOrSelectedText();
				}
			}
		});
		
		//find and replace shortcuts 
		sqlQueryField.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler
				.selectKeyShortcutWhenMac("Ctrl+f", "Command+f")) {
			@Override
			protected void onAction() {
				findAndReplacePanel.showSearchPanel();
			}
		});
		sqlQueryField.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler
				.selectKeyShortcutWhenMac("Ctrl+h", "Command+h")) {
			@Override
			protected void onAction() {
				findAndReplacePanel.showSearchAndReplacePanel();
			}
		});
		sqlQueryField.addKeyListener(new KeyStrokeAdapter("Esc") {
			@Override
			protected void onAction() {
				findAndReplacePanel.setVisible(false);
			}
		});
	}
	
	public QueryPlanGraph getGraph() {
		return graph;
	}

	/**
	 * Clears undo history and applies the latest preference size to the fresh history.
	 */
	public void clearUndoHistory() {
		sqlSourceViewer.getUndoManager().reset();
		sqlSourceViewer.getUndoManager().setMaximalUndoLevel(undoRedoHistorySize);
	}

	public void showGraph(PlanNode node) {
		graph.setQueryPlan(node);
		showGraphView(true);
	}

	/**
	 * Sets graph mode and replaces the graph's menu manager with a lineage or plan variant created
	 * from the injection context.
	 */
	public void initMode(boolean isDataLineage) {
		graph.initDataLineage(isDataLineage);
		createMenuManager(isDataLineage);
	}

	private void createMenuManager(boolean isDataLineage) {
		graphMenuManager = isDataLineage? ContextInjectionFactory.make(LineageMenuManager.class, context) :
			ContextInjectionFactory.make(PlanMenuManager.class, context);
		graph.setMenuManager(graphMenuManager);
		graphMenuManager.setGraphViewer(graph.getGraphViewer());
		
	}

	public void showLineageFor(Integer columnIndex) {
		part.showExplainedQuery(true);
		// Highlighting is queued with asyncExec so it runs on a later UI event loop turn, after
		// showExplainedQuery's synchronous work.
		Display.getDefault().asyncExec(() -> highlighter.highlightColumn(columnIndex));
	}

	public void showLineage() {
		part.showExplainedQuery(true);
	}

	/**
	 * Null result with index -1 and direction 0 performs only the reset steps of showResult and
	 * applies no sort marker.
	 */
	public void clearResultPanel() {
		showResult(null, -1, 0, null);
	}
	
	/**
	 * Switches the result panel back to tabular mode, clears previous results and messages, then
	 * displays the new page if one is given.
	 */
	public void showResult(GenericPageableResult pageableQuery, int sortColumnIndex,
			int sortColumnDirection, IBackEnd bck) {
		showGraphView(false);
		resultViewer.clear();
		resultViewer.showPanel(true);
		clearMessagesControl();

		if (pageableQuery != null) {
			resultViewer.display((PageableResult) pageableQuery);
			resultViewer.resizeColumns();
			// Sort marker is restored only for a real direction and a valid column, e.g. direction
			// 1 with column 2; direction 0 leaves columns unmarked.
			if (sortColumnDirection != 0 && sortColumnIndex >= 0) {
				resultViewer.setSortStatus(sortColumnDirection, sortColumnIndex);
			}
			resultViewer.addLineageAction(this::showLineageFor);
			
			// Warnings fill the Messages tab; a warning-free result removes the tab entirely.
			if (pageableQuery.hasWarnings()) {
				showMessages(pageableQuery.getWarningsMessages());
			}
			else {
				removeMessagesTab();
			}
			
			Integer rowCount = part.getRowCount();
			if (shouldCreateInfoBar && queryInfoBar != null) {
				queryInfoBar.setHasWarnings(pageableQuery.hasWarnings());
				
				// Only an empty result marks the query completed here, e.g. a count of 0; other
				// counts are pushed later through setRowCountToInfoBar.
				if (rowCount != null && rowCount.intValue() == 0) {
					queryInfoBar.setRowCount(rowCount);
					queryInfoBar.showQueryCompleted();
				}
			}
		}
	}

	/**
	 * Requires the info bar to exist.
	 */
	public void setRowCountToInfoBar() {
		queryInfoBar.setRowCount(part.getRowCount());
	}
	
	/**
	 * Uses exclude so the hidden area takes no space; the info message is always hidden and the
	 * whole root relaid out, including the info bar below the sash.
	 */
	private void showGraphView(boolean show) {
		((GridData) detailsTabFolder.getLayoutData()).exclude = show;
		detailsTabFolder.setVisible(!show);
		
		if (shouldCreateInfoBar && queryInfoBar != null) {
			queryInfoBar.showQueryInfoBar(!show);
		}
		
		((GridData) graph.getLayoutData()).exclude = !show;
		graph.setVisible(show);
		
		hideInfoMessage();
		
		rootPanel.layout(true,true);
	}
	
	private void createInfoMessage(Composite parent) {
		Composite infoMessageParent = new Composite(parent, SWT.BORDER);
		infoMessageParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		infoMessageParent.setLayout(new GridLayout());
		infoMessage = new Text(infoMessageParent, SWT.READ_ONLY | SWT.MULTI);
		// Dropping the selection on focus loss keeps a stale highlight from lingering in the
		// read-only message.
		infoMessage.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Text widget = (Text) e.widget;
				widget.clearSelection();
			}
		});
		GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		infoMessage.setLayoutData(gridData);
	}
	
	private void hideInfoMessage() {
		Composite infoMessageParent = infoMessage.getParent();
		((GridData) infoMessageParent.getLayoutData()).exclude = true;
		infoMessageParent.setVisible(false);
		infoMessage.setText(""); //reset message
	}
	
	/**
	 * Hides both the tab folder and graph so the message fills the result panel; the info bar is
	 * left as it is.
	 */
	public void showInfoMessage(String message) {
		((GridData) detailsTabFolder.getLayoutData()).exclude = true;
		detailsTabFolder.setVisible(false);
		((GridData) graph.getLayoutData()).exclude = true;
		graph.setVisible(false);
		
		Composite infoMessageParent = infoMessage.getParent();
		((GridData) infoMessageParent.getLayoutData()).exclude = false;
		infoMessageParent.setVisible(true);
		
		infoMessage.setText(message);
		resultPanel.layout();
	}

	public void setFocused() {
		if (sqlQueryField != null && !sqlQueryField.isDisposed()) {
			sqlQueryField.setFocus();
		}
	}

	public void setEditorText(String query) {
		sqlQueryField.setText(query);
		if (query != null) {
			// Caret goes to the end of the text and the view scrolls so the last line is at the
			// top.
			sqlQueryField.setCaretOffset(query.length());
			sqlQueryField.setTopIndex(sqlQueryField.getLineCount()-1);
		}
		updateControls();
	}
	
	public boolean isActive(){
		if (state==SQLEditorPart.State.ACTIVE){
			return true;
		}
		return false;
	}

	public void setLimit(int limit, boolean enabled) {
		
		// A disabled limit passes Integer.MAX_VALUE, e.g. setLimit(500, false) sends MAX_VALUE
		// with enabled false.
		resultViewer.setMaxLimitSize(enabled ? limit : Integer.MAX_VALUE, enabled);
		
	}

	public SQLEditorQueryInformationBar getQueryInfoBar() {
		return queryInfoBar;
	}
	
	public boolean shouldCreateInfoBar() {
		return shouldCreateInfoBar;
	}

}
