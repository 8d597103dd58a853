/*
 * Eclipse e4 part that shows job run history. It has a search bar with clean and refresh buttons,
 * and below it a vertical sash with the paged table on top and a properties pane underneath. A
 * single JobRunFilter is shared by the search field (statement, optimization id or job id), the
 * table's column filters and the viewer's sort order. Each change ends in readJobRuns, which
 * queries the backend with that filter and displays the result. Backend initialization and
 * schedule toggle events also trigger a reload or a clear.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.JobRun;
import com.tellenia.dv.gui.admin.backend.Queries.JobRunFilter;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.PropertiesView;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.ColumnFilterSupport;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

public class JobHistoryView {

	@Inject
	private NotificationService notificationService;
	
	@Inject
	private IEclipseContext context;
	
	@Inject
	private IBackEnd backEnd;
	
	@Inject
	private ESelectionService selectionService;
	
	/**
	 * Created in createControls before any widgets are built. The viewer's initial sort and
	 * JobHistoryFilterUpdater both need it to exist.
	 */
	private JobRunFilter filter;
	
	private Composite movablePanel;
	private Composite parentComposite;
	private SashForm sashForm;
	private Text searchField;
	private JobHistoryPageableResultListViewer viewer;
	
	/**
	 * Search phrases that start with one of these prefixes are read as an id filter instead of as
	 * text.
	 */
	private final static String JOB_ID = "?jobId=";
	private final static String GROUP_ID = "?optId=";
	
	/**
	 * For example, createOptIdQuery(42) returns "?optId=42", which processNewFilter turns back
	 * into an optimization id filter of 42.
	 */
	public static String createOptIdQuery(long id){
		return new StringBuilder(GROUP_ID).append(id).toString();
	}
	
	public static String createJobIdQuery(long id){
		return new StringBuilder(JOB_ID).append(id).toString();
	}
	
	/**
	 * The order of steps matters. The filter must exist before createTopPanel builds the viewer,
	 * the current backend state is applied directly to either clear or load the table, and
	 * createMenu needs the viewer that now exists.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		this.parentComposite =  parent;
		filter = new JobRunFilter();
		GridLayout layout = new GridLayout(1, false);
	    layout.verticalSpacing=0;
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    parent.setLayout(layout);
	    
	    Composite partPanel = createTopPanel(parent);
	    UiTools.adjustPartBackground(parentComposite, partPanel);
		backEndInitializedHandler(backEnd.isInitialized());
		viewer.showPanel(true);
		createMenu();
	}
	
	public JobRunFilter getFilter() {
		return filter;
	}

	@Focus
	public void onFocus() {
		viewer.setFocus();
	}
	
	/**
	 * Failures are handled by UiTools.safeExecute. It receives a message and a supplier of the
	 * server version.
	 */
	public void readJobRuns() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				viewer.display(backEnd.getQueryService().getJobRun(filter));
			}
		}, "Can`t read queries.", ()->ServerVersion.getServerVersion(backEnd));
	}


	/**
	 * Updates the visible search text and then applies the phrase at once through
	 * processNewFilter.
	 */
	public void setFilter(String searchPhrase){
		searchField.setText(searchPhrase);
		processNewFilter(searchPhrase);
	}
	
	/**
	 * Runs once directly from createControls and again whenever the backend initialization event
	 * arrives. It enables or disables the whole part, clears the table when the backend is not
	 * ready, and reloads it when the backend is ready.
	 */
	@Inject
	@Optional
	void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
		UiTools.deepEnable(parentComposite, initiazed);
		// The event can arrive after the part has been disposed. In that case the viewer is not
		// touched.
		if(parentComposite.isDisposed()){
			return;
		}
		if(!initiazed){
			viewer.clear();
		}else{
			readJobRuns();
		}
	}
	
	protected void createDescriptionField(Composite parent){
		Composite container = new Composite(sashForm, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(layoutData);
		container.setLayout(new FillLayout());
		createPropertiesTab(container);
	}
	
	/**
	 * The panel is a child of sashForm, so createControlButtons must already have run. It has five
	 * grid columns, and the viewer spans all five.
	 */
	protected void createMovablePanel() {
		this.movablePanel = new Composite(sashForm, SWT.NONE);
		GridLayout panelLayout = new GridLayout(5, false);
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		panelLayout.horizontalSpacing = 0;
		panelLayout.verticalSpacing = 0;

		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		movablePanel.setLayout(panelLayout);
		movablePanel.setLayoutData(layoutData);
	}

	/**
	 * Requires movablePanel. The initial sort is start time descending with refresh=false, because
	 * the first load comes from backEndInitializedHandler.
	 */
	protected void createTableViewer() {
		viewer = new JobHistoryPageableResultListViewer(movablePanel, context, backEnd);
		viewer.setMonitoringView(this);
		viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		ColumnFilterSupport.enableFor(viewer.getResultTableViewer(), new JobHistoryFilterUpdater(this, filter), new JobHistoryColumnFiltersProvider(backEnd));
		// Publishes the selected JobRun to the workbench selection service. If the first selected
		// element is not a JobRun, or nothing is selected, it publishes null.
		viewer.getResultTableViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection.getFirstElement() instanceof JobRun) {
					JobRun jobRun = (JobRun) selection.getFirstElement();
					selectionService.setSelection(jobRun);
				} else {
					selectionService.setSelection(null);
				}
			}
		});
		viewer.setSortColumn(JobHistoryPageableResultListViewer.START_TIME_COL, true, false);
	}
	
	private void createControlButtons(Composite parent, Composite panel){
		// The sash is placed on the part's parent and not on the top panel. In the one-column
		// parent grid it therefore sits below the search bar and takes the remaining vertical
		// space.
		this.sashForm = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
		GridData sashFormGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		sashFormGridData.grabExcessVerticalSpace = true;
		sashFormGridData.grabExcessHorizontalSpace = true;
		sashForm.setLayoutData(sashFormGridData);
		sashForm.setTouchEnabled(true);
		
		searchField = new Text(panel, SWT.SEARCH | SWT.ICON_SEARCH | SWT.CANCEL | SWT.BORDER);
		UiTools.enableCtrlAfor(searchField);
		searchField.setToolTipText("Filter queries by Details. You may use a '%' as wildcard symbol.");
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		searchField.addModifyListener(new DelayedModifyListener() {
			public void onModifyText(ModifyEvent e) {
				processNewFilter(searchField.getText());
			}
		});
		searchField.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// The search field's cancel icon sends a default selection with detail CANCEL, and
				// this clears the filter.
				if (e.detail == SWT.CANCEL) {
					JobHistoryView.this.setFilter("");
				}
			}
		});

		Button cleanBtn = new Button(panel, SWT.NONE);
		cleanBtn.setImage(UiTools.getPNGImage("clean"));
		cleanBtn.setToolTipText("Clean filter");
		cleanBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				JobHistoryView.this.setFilter("");
			}
		});

		Button refresh = new Button(panel, SWT.NONE);
		refresh.setEnabled(false);
		refresh.setImage(UiTools.getPNGImage("reopen"));
		refresh.setToolTipText("Refresh list");
		refresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With search text present, the user is told a filter is active before the
				// filtered list is reloaded.
				if(!searchField.getText().isEmpty()){
					notificationService.info(Notification.Info.FILTER_ENABLED);
				}
				readJobRuns();
			}
		});
	}
	
	private void createMenu() {
		// The menu manager is created through context injection, so its injected fields come from
		// this part's context.
		JobHistoryMenuManager menuManager = ContextInjectionFactory.make(JobHistoryMenuManager.class, context);
		Menu menu = new Menu(viewer.getResultTableViewer().getControl().getShell(), SWT.POP_UP);
		viewer.getResultTableViewer().getTable().setMenu(menu);
		menuManager.setMenu(menu);
	}
	
	private Composite createPropertiesTab(Composite container) {
		PropertiesView propertiesView = new PropertiesView(container, SWT.NONE);
		propertiesView.setParentView(viewer.getResultTableViewer());
		return propertiesView;
	}
	
	/**
	 * createControlButtons creates sashForm, which createMovablePanel and createDescriptionField
	 * both need. createTableViewer needs movablePanel, and the properties pane needs the viewer.
	 * Weights of 5 and 2 are set only after both sash children exist.
	 */
	private Composite createTopPanel(Composite parent){
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout panelLayout = new GridLayout(7, false);
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		panelLayout.horizontalSpacing = 0;
		panelLayout.verticalSpacing = 0;
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		
		panel.setLayout(panelLayout);
		panel.setLayoutData(layoutData);
		createControlButtons(parent, panel);
		createMovablePanel();
		createTableViewer();
		createDescriptionField(parent);
		sashForm.setWeights(new int[] { 5, 2 });
		return panel;
	}

	/**
	 * All three criteria are cleared first, so at most one is active afterwards. For example,
	 * "?jobId=17" sets job id 17. "?jobId=abc" or a bare "?optId=" fails to parse, leaves no
	 * criterion set and so lists every run. Any other non-empty phrase becomes the statement
	 * filter, and an empty phrase leaves no filter. A reload always follows.
	 */
	private void processNewFilter(String searchPhrase) {

		filter.clearStatement();
		filter.clearOptimizationId();
		filter.clearJobId();
		if(!searchPhrase.isEmpty()){
			if(searchPhrase.startsWith(GROUP_ID)){
				try{
					String optIdString = searchPhrase.substring(GROUP_ID.length());
					long optId = Long.valueOf(optIdString);
					filter.setOptimizationId(optId);
				}catch(NumberFormatException e){
					//ignored
				}
			}else if(searchPhrase.startsWith(JOB_ID)){
				try{
					String optIdString = searchPhrase.substring(JOB_ID.length());
					long jobId = Long.valueOf(optIdString);
					filter.setJobId(jobId);
				}catch(NumberFormatException e){
					//ignored
				}
			}else{
				filter.setStatement(searchPhrase);
			}
		}
		readJobRuns();
	}
	
	public void refresh(){
		readJobRuns();
	}

	/**
	 * Each schedule toggle event reloads the list with the current filter.
	 */
	@Inject
	@Optional
	void scheduleToggleHandler(
			@UIEventTopic("EVENTTOPIC_SCHEDULE_TOGGLED") Boolean enabled) {
		refresh();
	}
}
