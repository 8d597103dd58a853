/*
 * Shows a searchable, filterable list of queries reported by the back end, with a properties tab
 * for the selected row and a toolbar that opens plan and lineage views for it. Layout is built
 * once in createControls, and the search field, Enter key, refresh and clean buttons, column
 * filters and date checkboxes all end in readQueries. readQueries writes the date bounds into the
 * shared QueryFilter, then hands the back-end call to a single-thread executor. The worker stores
 * its result in backEndQuries, and stopProgressAndDisplayResults moves it to the viewer on the UI
 * thread. The stop button runs the same display step early and marks the worker cancelled so it
 * does not display a second time.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.PageableResult;
import com.tellenia.dv.gui.admin.backend.Queries.QueryFilter;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQueryPageableResult;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.ProgressLabel;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.ColumnFilterSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

public class QueryMonitoringView {
 
	/**
	 * Appended to the idle label text so users learn where the live-search delay is set.
	 */
	private static final String LIVE_SERACH_HINT= " Hint: configure the live search delay at Preferences -> Query logs.";
	/**
	 * Idle text of the progress label, shown at startup and again after each search finishes or is
	 * stopped.
	 */
	final static String PLEASE_TYPE_YOUR_SEARCH_TEXT = "Please type in your search terms." + LIVE_SERACH_HINT;

	/**
	 * Column indexes of the result table; START_TIME_COL is the one the table is first sorted on.
	 */
	final static Integer WARNINGS =1;
	final static Integer START_TIME_COL =2;
	final static Integer END_TIME_COL =3;
	final static Integer DURATION_COL =4;
	final static Integer STATE_COL =5;
	final static Integer VDB_COL =6;
	final static Integer ISSUER_COL =7;
	final static Integer FAILUERE_COL =8;

	@Inject
	private NotificationService notificationService;

	@Inject
	protected IBackEnd backEnd;
	@Inject
	private IEclipseContext context;
	@Inject
	private ESelectionService selectionService;

	/**
	 * Both preference fields are overwritten at the end of createControls with values read from
	 * the instance preferences, defaulting to 800 and true.
	 */
	@Inject
	@Preference("ui.queryistory.liveSearchDelay")
	private Integer liveHistorySearchDelay;
	@Inject
	@Preference("ui.queryistory.enableLiveSearchDelay")
	private Boolean enableLiveHistorySearchDelay;

	@Inject
	protected EHandlerService handlerService;

	@Inject
	protected ECommandService commandService;

	/**
	 * Written by the search worker and read, then reset to null, on the UI thread in
	 * stopProgressAndDisplayResults.
	 */
	private RunningQueryPageableResult backEndQuries;
	/**
	 * One filter object for the whole view, shared with the column filter updater and changed in
	 * place by every search.
	 */
	private QueryFilter filter;
	private Composite movablePanel;
	private Composite parentComposite;
	private SashForm sashForm;
	private Text searchField;
	private CTabFolder tabFolder;
	private QueryPageableResultListViewer viewer;
	protected ProgressLabel progress;

	@Inject
	UISynchronize sync;
	/**
	 * Last submitted search task; the stop button calls interrupt on it, and it is null until the
	 * first search.
	 */
	private Thread searchThread;
	private Button stopBtn;
	private ExceptionExecutable exceptionRunnable;
	/**
	 * One worker thread, so searches run one after another in submission order rather than in
	 * parallel.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private DateTime startDate;
	private DateTime startTime;
	private DateTime endDate;
	private DateTime endTime;

	private Date startTimeFrom;
	private Date startTimeTo;
	private Label startDateFromLabel;

	private Label startDateToLabel;

	private Button startDateFromFilterEnable;
	private Button startDateToFilterEnable;

	/**
	 * Created in createDateFilters; readQueries and the refresh button ask it whether the two date
	 * bounds are invalid.
	 */
	private QueryMonitoringDateValidator queryDateValidator;

	private Composite toolbarComposite;

	@PostConstruct
	public void createControls(Composite parent) {
		parentComposite=parent;
		// filter must be constructed at start
		filter = new QueryFilter();

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		
		final Composite partPanel=createTopPanel(parent);
		
		UiTools.adjustPartBackground(parentComposite, partPanel);

		// apply the current connection state
		backEndInitializedHandler(backEnd.isInitialized());

		// The date widgets start disabled to match the unchecked enable checkboxes, and the
		// toolbar stays disabled until a row is selected.
		setDateControlsEnabled(false);
		
		UiTools.deepEnable(toolbarComposite,false);
		viewer.showPanel(true);

		createMenu();
		
		// These preference values replace the injected ones; the delay is in milliseconds and is
		// used by the search field's delayed listener.
		IEclipsePreferences prefs=InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
		liveHistorySearchDelay=prefs.getInt("ui.queryistory.liveSearchDelay",800);
		enableLiveHistorySearchDelay=prefs.getBoolean("ui.queryistory.enableLiveSearchDelay",true);
	}
	
	 
	public QueryFilter getFilter(){
		return filter;
	}

	@Focus
	public void onFocus() {
		viewer.setFocus();
	}

	/**
	 * The flag only chooses the progress text, "Searching for ..." when true and "Loading logs"
	 * when false. Date bounds are copied from the widgets into the filter only for checked boxes;
	 * unchecking a box clears its bound through attachEnableListener, so the filter always matches
	 * the checkboxes.
	 */
	public void readQueries(final boolean isSearchOnFilter) {
		// Validation applies only when both bounds are enabled; with one bound there is nothing to
		// compare against.
		if (areFiltersEnabled() && queryDateValidator.areDatesInvalid()) {
			return;
		}

		if (startDateFromFilterEnable.getSelection()) {
			setStartTimeFromFilter();
		}
		if (startDateToFilterEnable.getSelection()) {
			setStartTimeToFilter();
		}

		String srchText = searchField.getText();
		if (isSearchOnFilter) {

			// Keeps the label short: a 50-character phrase shows as its first 40 characters
			// followed by "...", while a 40-character phrase shows unchanged.
			srchText = srchText.length() > 40 ? srchText.substring(0,
					40).concat("...") : srchText;
			progress.setLabel("Searching for '" + srchText + "'");
		}else{
			progress.setLabel("Loading logs");
		}
		progress.setProgressWithLabel();

		stopBtn.setVisible(true);

        // The viewer is disabled while the search runs and enabled again in
        // stopProgressAndDisplayResults.
        if(!viewer.isDisposed()) {
    		UiTools.deepEnable(viewer, false);
        }

		exceptionRunnable = new ExceptionExecutable() {

			@Override
			public void run() throws BackEndException {

				// The Thread object is never started; the executor calls its run method on the
				// worker thread, and the override of interrupt is used only as the stop hook.
				searchThread = new Thread() {
					private boolean cancelled = false;

					@Override
					public void interrupt() {
						// Marks the task so its finally block does not display results a second
						// time after the stop button already restored the UI.
						cancelled = true;
						stopProgressAndDisplayResults();
						super.interrupt();
					}

					@Override
					public void run() {
						try {	
							backEndQuries = backEnd.getQueryService().getBackEndQuries(filter);
						} catch (final BackEndException e) {
							// Back-end errors are reported here, inside the worker, so
							// backEndQuries keeps its previous value, normally null, and the UI is
							// still restored in finally.
							ExceptionUtils.handleException(e,
									"Error while doing the search for queries",
									() -> ServerVersion.getServerVersion(backEnd));
						} finally {
							if (!cancelled) {
								stopProgressAndDisplayResults();
							}
						}
					}
				};
				executor.submit(searchThread);
			}
		};

		UiTools.safeRunAsync(
						exceptionRunnable,
						"Error while doing the search for queries",
						() -> ServerVersion.getServerVersion(backEnd)
		);
	}

	/**
	 * True only when both the From and To checkboxes are checked; a single bound is never
	 * validated.
	 */
	boolean areFiltersEnabled() {
				if(startDateFromFilterEnable.getSelection()&& startDateToFilterEnable.getSelection())
			{
					return true;
			}
				return false;
	}

	private void setStartTimeFromFilter() {
		startTimeFrom= getStartTimeFrom();
		// Stored as epoch milliseconds from the Date.
		filter.setStartTimeFrom(startTimeFrom.getTime());
	}

	private void setStartTimeToFilter() {
		startTimeTo= getStartTimeTo();
		filter.setStartTimeTo(startTimeTo.getTime());
	}

	Date getStartTimeTo() {
		Date startTimeTO= getDateFromTheComponents(endDate,endTime);
		return startTimeTO;
	}
	protected Date getStartTimeFrom() {
		Date startTimeFrom= getDateFromTheComponents(startDate,startTime);
		return startTimeFrom;
	}

	/**
	 * clear() zeroes every field first, so the result has no milliseconds and no leftover time
	 * from the current moment. SWT DateTime months are 0-based like Calendar.MONTH, so the month
	 * is passed unchanged, and the default time zone of Calendar.getInstance is used.
	 */
	private Date getDateFromTheComponents(DateTime date, DateTime time) {
		Calendar cal=Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.YEAR, date.getYear());
		cal.set(Calendar.MONTH, date.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, date.getDay());
		cal.set(Calendar.HOUR_OF_DAY, time.getHours());
		cal.set(Calendar.MINUTE, time.getMinutes());
		cal.set(Calendar.SECOND,time.getSeconds() );

		Date startTimeFrom=cal.getTime();
		return startTimeFrom;
	}

	/**
	 * Puts the phrase in the search field and starts a search at once; with clearFilter true the
	 * progress label reads "Loading logs" instead of naming the phrase.
	 */
	public void setFilter(String searchPhrase, boolean clearFilter) {

		searchField.setText(searchPhrase);
		processNewFilter(searchPhrase, clearFilter);
	}

	/**
	 * Called directly from createControls with the current state and again whenever the back-end
	 * initialized event is posted.
	 */
	@Inject
	@Optional
	void backEndInitializedHandler(
			@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
		UiTools.deepEnable(parentComposite, initiazed);
		if(parentComposite.isDisposed()){
			return;
		}
		// A disconnected back end empties the list; a connected one loads the current queries with
		// the unfiltered loading label.
		if (!initiazed) {
			viewer.clear();
		} else {
			// read initial data
			readQueries(false);
		}
	}

	/**
	 * Becomes the second child of the sash, below the list, holding a single bottom-tab folder
	 * whose only tab shows properties of the selected row.
	 */
	protected void createDescriptionField(Composite parent) {
		Composite container = new Composite(sashForm, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new FillLayout());

		tabFolder = new CTabFolder(container, SWT.BOTTOM);
		// The properties tab uses the folder's selection background so it matches the selected
		// tab.
		Color selectionBackground = tabFolder.getSelectionBackground();

		Composite tableTabContainer = createPropertiesTab(tabFolder);

		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tableTabContainer.setBackground(selectionBackground);
		tabItem.setText("Properties");
		tabItem.setControl(tableTabContainer);
		tabFolder.setSelection(0);
	}

	protected void createMovablePanel() {
		// First child of the sash: a 5-column grid holding the progress label and stop button,
		// then the toolbar and the table, which each span all five columns.
		movablePanel = new Composite(sashForm, SWT.NONE);
		GridLayout panelLayout = new GridLayout(5, false);
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		panelLayout.horizontalSpacing = 0;
		panelLayout.verticalSpacing = 0;
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		movablePanel.setLayout(panelLayout);
		movablePanel.setLayoutData(layoutData);
	}

	protected void createTableViewer() {
		viewer = new QueryPageableResultListViewer(movablePanel, context, backEnd);
		viewer.setMonitoringView(this);
		viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		// Column header filters write into the same filter object used by readQueries.
		ColumnFilterSupport.enableFor(viewer.getResultTableViewer(),
								new QueryMonitoringFilterUpdater(this, filter),
								new QueryMonitoringColumnFiltersProvider(backEnd));
		viewer.getResultTableViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				// The plan and lineage buttons are enabled only while at least one row is
				// selected.
				if(selection.size()==0){
					UiTools.deepEnable(toolbarComposite,false);
				}else{
					UiTools.deepEnable(toolbarComposite,true);
				}
				RunningQuery query = null;
				// Only the first selected element is published; anything that is not a
				// RunningQuery is published as null.
				if (selection.getFirstElement() instanceof RunningQuery) {
					query = (RunningQuery) selection.getFirstElement();
					
				}
				selectionService.setSelection(query);                                                	
			}
		});
		viewer.setSortColumn(START_TIME_COL,true,false);
	}

	private void createControlButtons(Composite parent, Composite panel) {
		// The sash is added to the outer parent, not to the top panel, so it fills the space under
		// the search row.
		sashForm = new SashForm(parent, SWT.VERTICAL|SWT.SMOOTH);
		GridData sashFormGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		sashFormGridData.grabExcessVerticalSpace = true;
		sashFormGridData.grabExcessHorizontalSpace = true;
		sashForm.setLayoutData(sashFormGridData);
		sashForm.setTouchEnabled(true);
		
		searchField = new Text(panel, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		UiTools.enableCtrlAfor(searchField);
		searchField.setToolTipText("Filter queries by SQL statement. You may use a '%' as wildcard symbol.");
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		// Each edit starts a search after the user stops typing for the configured delay; the
		// delay is 0 when the preference disables it.
		searchField.addModifyListener(new DelayedModifyListener(){

			@Override
			public void onModifyText(ModifyEvent e) {
					processNewFilter(searchField.getText(), false);
			}

			@Override
			protected int getUserActivityDelay()
			{
				if (enableLiveHistorySearchDelay) {
					return liveHistorySearchDelay;
				}
				return 0;
			}
			
		});

		searchField.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Clicking the cancel icon of the search field clears the phrase and reloads the
				// unfiltered list.
				if (e.detail == SWT.ICON_CANCEL) {
					setFilter("", true);
				}
			}
		});

		searchField.addListener(SWT.KeyUp, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Enter searches at once and drops any pending delayed search, so the same text is
				// not searched again when the delay runs out.
				if (event.character == SWT.CR) {
					cancelCurrentSearch();
					processNewFilter(searchField.getText(), false);
				}
			}
		});

		createDateFilters(panel);
		Button cleanBtn = new Button(panel, SWT.NONE);
		cleanBtn.setImage(UiTools.getPNGImage("clean"));
		cleanBtn.setToolTipText("Clean filter");
		cleanBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setFilter("", true);
			}
		});

		Button refresh = new Button(panel, SWT.NONE);
		refresh.setImage(UiTools.getPNGImage("reopen"));
		refresh.setToolTipText("Refresh list");
		refresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same date check as readQueries, so nothing is cancelled when the dates are
				// rejected.
				if (areFiltersEnabled() && queryDateValidator.areDatesInvalid()) {
					return;
				}
				// Reminds the user that a text filter still limits the refreshed list.
				if (!searchField.getText().isEmpty()) {
					notificationService.info(Notification.Info.FILTER_ENABLED);
				}
				cancelCurrentSearch();
				readQueries(true);
			}
		});

	}

	/**
	 * Adds eleven of the top panel's 13 grid cells: for each bound a spacer, checkbox, label, date
	 * and time; the search field and the two buttons fill the other cells.
	 */
	private void createDateFilters(Composite panel) {


		createSeparator(panel);
		startDateFromFilterEnable = createEnableButton(panel, "Enable the filter on Started time From.");

		startDateFromLabel = new Label(panel, SWT.NONE);
		startDateFromLabel.setText(" Started time From: ");

		startDate = new DateTime(panel, SWT.DATE | SWT.DROP_DOWN);
		// The From date starts a week back, so enabling only that bound shows the last seven days.
		startDate=setSevenDaysBefore(startDate);

		startTime = new DateTime(panel, SWT.TIME | SWT.DROP_DOWN);
		attachEnableListener(startDateFromFilterEnable, Arrays.asList(startDateFromLabel, startDate,
				startTime), () -> filter.setStartTimeFrom(null));


		createSeparator(panel);
		startDateToFilterEnable = createEnableButton(panel,"Enable the filter on Started time To.");

		startDateToLabel = new Label(panel, SWT.NONE);
		startDateToLabel.setText(" To: ");

		endDate = new DateTime(panel, SWT.DATE | SWT.DROP_DOWN);
		endTime = new DateTime(panel, SWT.TIME | SWT.DROP_DOWN);
		GridData gridData = new GridData();
		gridData.horizontalIndent = 10;
		// One GridData object is shared by both date widgets, so both get the same 10-pixel
		// indent.
		startDate.setLayoutData(gridData);
		endDate.setLayoutData(gridData);
		attachEnableListener(startDateToFilterEnable, Arrays.asList(startDateToLabel, endDate,
				endTime), () -> filter.setStartTimeTo(null));

		queryDateValidator = new QueryMonitoringDateValidator(this);

	}

	private Button createEnableButton(Composite parent, String toolTipText) {
		Button enableButton = new Button(parent, SWT.CHECK);
		enableButton.setToolTipText(toolTipText);
		enableButton.setSelection(false);
		return enableButton;
	}

	/**
	 * Checking the box only enables the widgets; the bound reaches the filter on the next
	 * readQueries. Unchecking runs the callback, which clears that bound so the next search is
	 * unbounded on that side.
	 */
	private void attachEnableListener(Button enableButton, List<Control> controlsToEnable, Runnable filterCallback) {
		enableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = enableButton.getSelection();
				for (Control control : controlsToEnable) {
					control.setEnabled(enabled);
				}
				if (!enabled) {
					filterCallback.run();
				}
			}
		});
	}

	/**
	 * A label holding one space, used as a spacer cell in the grid.
	 */
	private void createSeparator(Composite panel) {
		Label sep = new Label(panel, SWT.NONE);
		sep.setText(" ");
	}

	private void setDateControlsEnabled(boolean enabled) {
		for (Control control : Arrays.asList(startDateFromLabel, startDate, startTime,
				startDateToLabel, endDate, endTime)) {
			control.setEnabled(enabled);
		}
	}

	/**
	 * The menu manager is made through context injection so it receives the same services, then
	 * gets the popup menu attached to the result table and a reference back to this view.
	 */
	private void createMenu() {
		final QueryMonitoringMenuManager menuManager = ContextInjectionFactory.make(
				QueryMonitoringMenuManager.class, context);
		Menu menu = new Menu(viewer.getResultTableViewer().getControl().getShell(), SWT.POP_UP);
		viewer.getResultTableViewer().getTable().setMenu(menu);
		menuManager.setMenu(menu);
		menuManager.setView(this);
	}

	/**
	 * Needs the viewer, so it may only run after createTableViewer.
	 */
	private Composite createPropertiesTab(Composite container2) {
		PropertiesView propertiesView = new PropertiesView(container2, SWT.NONE);
		propertiesView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		propertiesView.setParentView(viewer.getResultTableViewer());
		return propertiesView;
	}

	/**
	 * The order of calls matters: the sash must exist before the movable panel, the movable panel
	 * before the progress label, toolbar and table, and the table before the properties tab, which
	 * links to it. setWeights needs both sash children, giving the list about 5/7 of the height
	 * and the properties about 2/7.
	 */
	private Composite createTopPanel(Composite parent) {

		final Composite panel = new Composite(parent, SWT.NONE);
		// Thirteen columns: the search field, eleven date filter cells, the clean button and the
		// refresh button; with the refresh button the row holds 14 controls, so GridLayout wraps
		// the last one onto a second row.
		GridLayout panelLayout = new GridLayout(13, false);
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		panelLayout.horizontalSpacing = 0;
		panelLayout.verticalSpacing = 0;
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		panel.setLayout(panelLayout);
		panel.setLayoutData(layoutData);

		createControlButtons(parent, panel);
		createMovablePanel();
		createProgressLabel();
		createToolbar();
		createTableViewer();
		createDescriptionField(parent);

		sashForm.setWeights(new int[] { 5, 2 });
		return panel;
	}

	private void createToolbar() {
		toolbarComposite = new Composite(movablePanel, SWT.NONE);

		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
		toolbarComposite.setLayoutData(layoutData);
		final GridLayout toolbarLayout = new GridLayout(2, false);
		toolbarLayout.marginWidth = 0;
		toolbarLayout.marginHeight = 0;
		toolbarLayout.horizontalSpacing = 0;
		toolbarLayout.verticalSpacing = 0;
		toolbarLayout.marginBottom = 5;
		toolbarComposite.setLayout(toolbarLayout);

		Button showPlanButton = new Button(toolbarComposite, SWT.NONE);
		showPlanButton.setImage(UiTools.getPNGImage("query_plan"));
		showPlanButton.setToolTipText("Show query plan");
		showPlanButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		showPlanButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The command acts on whatever the table's selection listener last published to
				// the selection service.
				ParameterizedCommand command = commandService.createCommand(
						"com.tellenia.dv.gui.admin.studio.cmd.openQueryPlanView", null);
				handlerService.executeHandler(command);
			}
		});

		Button showLineageButton = new Button(toolbarComposite, SWT.NONE);
		showLineageButton.setImage(UiTools.getPNGImage("data_lineage"));
		showLineageButton.setToolTipText("Show data lineage");
		showLineageButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		showLineageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				ParameterizedCommand command = commandService.createCommand(
						"com.tellenia.dv.gui.admin.studio.cmd.openDataLineageView", null);
				handlerService.executeHandler(command);
			}
		});
	}

	protected void createProgressLabel() {
		// The stop button is shown only while a search is running; readQueries shows it and
		// stopProgressAndDisplayResults hides it again.
		progress = new ProgressLabel(movablePanel, SWT.SEPARATOR);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progress.setLabel(PLEASE_TYPE_YOUR_SEARCH_TEXT);
		stopBtn = new Button(movablePanel, SWT.NONE);
		stopBtn.setImage(UiTools.getPNGImage("stop"));
		stopBtn.setToolTipText("Stop the search");
		stopBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Null only before the first search; interrupting an already finished task
				// restores the UI again with nothing new to display.
				if(searchThread!=null){
					searchThread.interrupt();
				}
		}});
		stopBtn.setVisible(false);
	}

	private void processNewFilter(String searchPhrase, boolean clearFilter) {
		// An empty phrase removes the statement condition instead of searching for an empty
		// string.
		if (searchPhrase.isEmpty()) {
			filter.clearStatement();
		} else {
			filter.setStatement(searchPhrase);
		}

		readQueries(!clearFilter);
	}

	/**
	 * Uses the search label, unlike backEndInitializedHandler, which loads with the "Loading logs"
	 * label.
	 */
	public void refresh() {
		readQueries(true);
	}

	protected void stopProgressAndDisplayResults() {
		// syncExec makes the worker wait until the UI has been updated; when it is called from the
		// stop button on the UI thread, SWT runs the runnable directly.
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				// The view may have been closed while the back end was working; the whole update
				// is skipped then.
				if(!viewer.isDisposed()){
					UiTools.deepEnable(viewer, true);
					// Stays null when the search failed or was stopped before it returned, so the
					// list keeps its previous rows.
					if (backEndQuries != null) {
						viewer.display((PageableResult) backEndQuries);
					}
					progress.stopProgressWithLabel();
					progress.setLabel(PLEASE_TYPE_YOUR_SEARCH_TEXT);
					stopBtn.setVisible(false);
					// Cleared so a later failed search cannot show these rows again.
					backEndQuries = null;
				}
				
			}
		});
	}
	/**
	 * Calendar.add rolls the month and year over, so day 3 of a month preceded by a 31-day month
	 * becomes day 27 of that month.
	 */
	private DateTime setSevenDaysBefore(DateTime startDate) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -7);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		startDate.setDate(year, month, day);
		return startDate;
	}

	private void cancelCurrentSearch() {

		// the first modify listener of the search field is the delayed live-search listener
		Listener[] listners=searchField.getListeners(SWT.Modify);
		if (listners.length != 0) {
			// The casts fail with ClassCastException if another kind of listener is registered
			// first.
			TypedListener typedListener = (TypedListener) listners[0];
			DelayedModifyListener delayedModifyListner = (DelayedModifyListener) typedListener
					.getEventListener();
			if(delayedModifyListner!=null){
				delayedModifyListner.cancelCurrentTask();
			}
		}
	}

	/**
	 * Every selected element is cast to RunningQuery, so the list is empty when nothing is
	 * selected.
	 */
	public List<RunningQuery> getSelectedQueries() {
		StructuredSelection selection = (StructuredSelection) viewer.getResultTableViewer().getSelection();
		List<RunningQuery> selected = new ArrayList<>(selection.size());
		for (Object runningQuery : selection.toArray()) {
			selected.add((RunningQuery) runningQuery);
		}
		return selected;
	}
	/**
	 * The package-private getters give the date validator and the other view helpers access to the
	 * filter widgets, the progress label and the sash.
	 */
	Label getStartDateFromLabel() {
		return startDateFromLabel;
	}

	Label getStartDateToLabel() {
		return startDateToLabel;
	}

	ProgressLabel getProgress() {
		return progress;
	}

	Button getStartDateFromFilterEnable() {
		return startDateFromFilterEnable;
	}

	Button getStartDateToFilterEnable() {
		return startDateToFilterEnable;
	}

	SashForm getSashForm() {
		return sashForm;
	}

	DateTime getStartDate() {
		return startDate;
	}

	DateTime getStartTime() {
		return startTime;
	}

	DateTime getEndDate() {
		return endDate;
	}

	DateTime getEndTime() {
		return endTime;
	}
}
