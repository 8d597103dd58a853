/*
 * Shows jobs and their schedules as a two-level SWT tree with sortable columns, a search box,
 * optional create and refresh buttons, a popup menu and cell tooltips. The constructor builds the
 * search panel (skipped in sync-tool mode), then the tree, then a highlight operator that needs
 * the finished treeViewer. Text typed in the search field goes through updateFilter into
 * SearchFilter, which either matches plain text against column values or reads a "?key=value"
 * query built by the static create*Query helpers. JobComparator and SearchFilter both read cell
 * text through getStringValue, and expandedElements, kept up to date by tree listeners, is
 * reapplied after every filter change.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.OptimizationJob;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.SqlJob;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.studio.handlers.jobs.JobUtil;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipProvider;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.ColumnFilterSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

@SuppressWarnings("restriction")
public class JobTreeViewer extends Composite implements DomainViewer<Job> {

	/**
	 * Every query prefix starts with "?", which is the test SearchFilter.setSearchText uses to
	 * switch into query mode.
	 */
	private static final String JOB_TYPE_QUERY = "?jobtype=";
	private static final String JOBID_QUERY = "?id=";
	private static final String MAT_TABLE_PREFIX_QUERY = "?matTable=";
	private static final String OPTIMIZATIONID_QUERY = "?optId=";
	private static final String STAT_SCHEMA_NAME_QUERY = "?stats=";
	private static final String TABLE_NAME_QUERY = "?table=";

	/**
	 * Example: createJobIdQuery(42) gives "?id=42", which SearchFilter parses back into the number
	 * 42 and compares with Job.getId().
	 */
	public static String createJobIdQuery(final long id) {
		return JOBID_QUERY + id;
	}

	public static String createMatTablePrefixQuery(final String matTableName) {
		return MAT_TABLE_PREFIX_QUERY + matTableName;
	}

	public static String createOptIdQuery(final long id) {
		return OPTIMIZATIONID_QUERY + id;
	}

	/**
	 * Matches stat jobs whose description contains "schema: <name>;", compared ignoring case.
	 */
	public static String createSchemaStatsQuery(final Schema schema) {
		return STAT_SCHEMA_NAME_QUERY + schema.getName();
	}

	public static String createStatsTypeQuery() {
		return JOB_TYPE_QUERY + "stat";
	}

	public static String createTableNameQuery(final String tableFullName) {
		return TABLE_NAME_QUERY + tableFullName;
	}

	/**
	 * Returns <code>true</code> if the given object is enabled.
	 * 
	 * @param jobObject
	 *            - Job/Schedule
	 * @return value
	 */
	protected static boolean getEnabled(final Object jobObject) {
		//
		// Return
		// ------
		//
		boolean enabled = false;
		//
		if (jobObject instanceof Job) {
			//
			// Get enabled status from schedule object
			//
			final Job job = (Job) jobObject;
			// The loop stops at the first disabled schedule, so enabled stays true only if every
			// schedule is enabled; schedules [on, off, on] stop at the second and give false.
			for (final Schedule schedule : job.getSchedule()) {
				enabled = schedule.isEnabled();
				if (!enabled) {
					break;
				}
			}
			//
			// Return
			// ------
			//
			return !job.getSchedule().isEmpty() && enabled;
		} else if (jobObject instanceof Schedule) {
			// A schedule row reports only its own flag, independent of its sibling schedules.
			enabled = ((Schedule) jobObject).isEnabled();
		}
		//
		// Return
		// ------
		//
		return enabled;
	}

	/**
	 * Returns the next run date time for the given object.
	 * 
	 * @param jobObject
	 *            - Job/Schedule
	 * @return value
	 */
	protected static Date getNextRun(final Object jobObject) {
		//
		// Return
		// ------
		//
		Date nextRun = null;
		//
		if (jobObject instanceof Job) {
			// For a job, the job's own next-run value is used; it is not derived from its
			// schedules.
			nextRun = ((Job) jobObject).getNextRun();
		} else if (jobObject instanceof Schedule) {
			//
			// Set up next run value
			//
			nextRun = ((Schedule) jobObject).getNextRun();
		}
		//
		// Return
		// ------
		//
		return nextRun;
	}

	/**
	 * Returns the string value for a specific column. If the value can not be
	 * calculated an empty string is returned.
	 * 
	 * @param jobObject
	 *            - current element
	 * @param column
	 *            - column
	 * @return value
	 */
	protected static String getStringValue(final Object jobObject, final JobViewerColumn column) {
		//
		// Format value
		// ------------
		//
		if (jobObject instanceof Job) {
			//
			// Get jobs value
			//
			final Job job = (Job) jobObject;
			// Columns without a case here (including NOT_AVAILABLE) fall out of the switch and
			// yield the empty string at the end.
			switch (column) {
			case TYPE:
				return job.getType();
			case TITLE:
				return getDescription(job);
			case WARNINGS:
				return String.valueOf(job.getWarningsCount());
			case STATUS:
				return job.getStatus();
			case LAST_EXECUTION:
				// Null values become "" so sorting and text matching can call string methods on
				// the result.
				return job.getLastExecution() == null ? "" : job.getLastExecution();
			case NEXT_RUN: {
				final Date nextRun = getNextRun(job);
				// An unknown next run shows as blank; otherwise the date is formatted in short
				// date-time form.
				return nextRun == null ? "" : DateFormatUtil.toShortDateTime(nextRun);
			}
			case ENABLED:
				// Job rows take this text from Job.enabled(), whereas the comparator's ENABLED
				// ordering uses getEnabled over the schedules.
				return job.enabled() ? "Enabled" : "Disabled";
			case INCREMENTAL:
				return job.isIncremental() ? "Incremental" : "";
			case DELETE_OLD_DATA:
				// "Delete" appears only when the job is incremental as well; a non-incremental job
				// shows blank even with the delete flag set.
				return job.isIncremental() && job.isDeleteOldData() ? "Delete" : "";
			case NEW_ROW_CHECK_EXP:
				return job.getNewRowCheckExp() == null ? "" : job.getNewRowCheckExp();
			case IDENTITY_EXP:
				return job.getIdentityExpression() == null ? "" : job.getIdentityExpression();
			default:
				break;
			}
		} else if (jobObject instanceof Schedule) {
			//
			// Get schedule value
			//
			final Schedule schedule = (Schedule) jobObject;
			// Schedule rows fill only title, next run and enabled; every other column is blank for
			// them.
			switch (column) {
			case TITLE:
				return schedule.getDescription().toString();
			case NEXT_RUN:
				final Date nextRun = getNextRun(schedule);
				return nextRun == null ? "" : DateFormatUtil.toShortDateTime(nextRun);
			case ENABLED:
				final boolean enabled = getEnabled(schedule);
				return enabled ? "Enabled" : "Disabled";
			default:
				break;
			}
		}
		//
		// Return
		// ------
		//
		return "";
	}

	/**
	 * SQL jobs lose the "[SQL script] " marker; a SQL job with a null description returns null,
	 * which is why callers check the title for null.
	 */
	public static String getDescription(final Job job) {
		final String description = job.getDescription();
		if (job instanceof SqlJob) {
			if (description != null) {
				return description.replace("[SQL script] ", "");
			} else {
				return description;
			}
		} else if ("copyOverSQL".equalsIgnoreCase(job.getType()) || "copyOverSourceTable".equalsIgnoreCase(job.getType())) {
			// For copy-over jobs the description is parsed and its "description" entry, when
			// present and non-empty, is prefixed: a parsed value "Nightly" gives "Nightly: "
			// followed by the full description.
			final String copyOverDescription = JobUtil.parseCopyOverJobDescription(description).get("description");
			if (copyOverDescription != null && !copyOverDescription.isEmpty()) {
				return copyOverDescription + ": " + description;
			} else {
				return description;
			}
		} else {
			return description;
		}
	}

	/**
	 * Extra pixels added to the width of the first (type) column.
	 */
	private int firstColMargin;

	/**
	 * Popup menu created in createTree and attached to the tree; setMenuManager hands it to the
	 * menu manager.
	 */
	private Menu menu;
	// Button
	private Button refreshButton;
	/**
	 * Set through setRefreshDelegate; the refresh button runs it only when non-null.
	 */
	private ExceptionExecutable refreshOperation;

	// Create sql job btn
	private Button createJobBtn;
	private ExceptionExecutable createJobOperation;

	/**
	 * Created only in createTopPanel, so it stays null in sync-tool mode, as do the two buttons.
	 */
	private Text searchField;

	// Filters
	private final SearchFilter searchFilter = new SearchFilter();
	// Sorter
	private JobComparator treeComparator;

	// Data members
	// ------------

	protected TreeViewer treeViewer;

	// Members
	private IBackEnd backEnd;

	// Highlight handling
	private JobTreeViewerHighlightOperator highlightOperatior;

	// Context
	protected List expandedElements = new ArrayList();
	// DvSyncTool presentation mode
	private boolean dvSyncToolMode;

	/**
	 * @param parent
	 *            - Parent Composite
	 * @param backEnd
	 *            - backEnd
	 */
	public JobTreeViewer(final Composite parent, final IBackEnd backEnd) {
		// Delegates with margin 0 and sync-tool mode off.
		this(parent, backEnd, false);
	}

	public JobTreeViewer(final Composite parent, final IBackEnd backEnd, final boolean dvSyncToolMode) {
		this(parent, backEnd, 0, dvSyncToolMode);
	}

	/**
	 * Main constructor; the others chain to it.
	 */
	public JobTreeViewer(final Composite parent, final IBackEnd backEnd, final int firstColMargin, final boolean dvSyncToolMode) {
		super(parent, SWT.NONE);
		// Assign delegates
		this.backEnd = backEnd;
		this.firstColMargin = firstColMargin;
		this.dvSyncToolMode = dvSyncToolMode;
		//
		// Main layout
		//
		setLayout(UiTools.createZeroMarginGridLayout(1));
		//
		// Add search panel
		//
		if (!dvSyncToolMode) {
			// Without the top panel there is no search field and no create or refresh button.
			createTopPanel();
		}
		//
		// Add jface viewer
		//
		createTree();
		//
		// Add higlight handling for state dependencies
		//
		highlightOperatior = new JobTreeViewerHighlightOperator(treeViewer, backEnd.getJobService());
	}

	/**
	 * Normal (non sync-tool) mode with a custom first-column margin.
	 */
	public JobTreeViewer(final Composite parent, final IBackEnd backEnd, final int firstColMargin) {
		this(parent, backEnd, firstColMargin, false);
	}

	@Override
	public void addDoubleClickListener(final IDoubleClickListener listener) {
		// Listeners are added directly to the inner JFace viewer, not to this composite.
		treeViewer.addDoubleClickListener(listener);
	}

	@Override
	public void addSelectionChangedListener(final ISelectionChangedListener selectionChangedListener) {
		treeViewer.addSelectionChangedListener(selectionChangedListener);
	}

	// Getter
	// ------

	@Override
	public Control getControl() {
		return treeViewer.getControl();
	}

	@Override
	public boolean isFilteringEnabled() {
		// Filtering counts as active whenever the search field holds any text, including "?"
		// queries.
		return !searchField.getText().isEmpty();
	}

	@Override
	public void setFilter(final String searchPhrase) {
		// Setting the text also fires the delayed modify listener; the direct updateFilter call
		// applies the filter right away.
		searchField.setText(searchPhrase);
		updateFilter(searchPhrase);
	}

	@Override
	public void setInput(final List<Job> input) {
		// The label provider casts the list to IModelContainer, so non-null input must implement
		// it; a null input keeps the previous label provider.
		if (input != null) {
			// Set label provider
			treeViewer.setLabelProvider(new JobLabelProvider((IModelContainer) input));
		}
		// Input goes in before dependencies are registered, so highlighting works on the same list
		// the tree shows.
		treeViewer.setInput(input);
		// Register new
		highlightOperatior.registerDependencies(input);
	}

	/**
	 * Only refreshes the highlight dependencies from the backend; the viewer's input and rows are
	 * left untouched.
	 */
	public void refreshJobs() {
		try {
			final List<Job> jobs = backEnd.getJobService().getJobs();
			// Register new
			highlightOperatior.registerDependencies(jobs);
		} catch (final BackEndException e) {
			// Backend failures are shown to the user instead of being thrown.
			ExceptionUtils.handleException("Not possible to refresh jobs", "A backend error occurred with message " + e.getMessage());
		}
	}

	// Setter
	// ------

	@Override
	public void setMenuManager(final SelectionAwareMenuManager menuManager) {
		menuManager.setMenu(menu);
	}

	/**
	 * A null delegate leaves the button as it was; a non-null one clears the grid exclusion and
	 * relayouts so the button takes up space again.
	 */
	@Override
	public void setRefreshDelegate(final ExceptionExecutable refreshOperation) {
		// Save refresh operation in local field
		this.refreshOperation = refreshOperation;
		//
		// Set up visible state
		//
		if (refreshOperation != null) {
			((GridData) refreshButton.getLayoutData()).exclude = false;
			refreshButton.setVisible(true);
			layout();
		}
	}

	/**
	 * Same show-on-set behaviour as setRefreshDelegate, for the create-job button.
	 */
	public void setCreateJobDelegate(final ExceptionExecutable createJobOperation) {
		// Save createJobOperation operation in local field
		this.createJobOperation = createJobOperation;
		//
		// Set up visible state
		//
		if (createJobOperation != null) {
			((GridData) createJobBtn.getLayoutData()).exclude = false;
			createJobBtn.setVisible(true);
			layout();
		}
	}

	private SelectionAdapter getSelectionAdapter(final TreeColumn column, final JobViewerColumn columnName) {
		final SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// setColumn toggles direction on a repeated click and resets to descending on a
				// new column, so the direction is read only afterwards.
				treeComparator.setColumn(columnName);
				final int dir = treeComparator.getDirection();
				treeViewer.getTree().setSortDirection(dir);
				treeViewer.getTree().setSortColumn(column);
				// The comparator has no change notification, so the refresh is what re-sorts the
				// rows.
				treeViewer.refresh();
				// Guard keeps getItem(0) from failing on an empty tree.
				if (treeViewer.getTree().getItemCount() > 0) {
					// Scroll to top
					treeViewer.getTree().setTopItem(treeViewer.getTree().getItem(0));
				}
			}
		};
		return selectionAdapter;
	}

	/**
	 * Gives each JobViewerColumn its position in creation order; the indices are stored on the
	 * shared enum constants, so they describe the viewer built most recently.
	 */
	protected void createColumns(final TreeColumnLayout treeColumnLayout) {

		// Get tree
		final Tree jobsTree = treeViewer.getTree();
		jobsTree.setLinesVisible(true);

		// Calculate minimum width
		final GC gc = new GC(jobsTree.getDisplay());

		// Type column
		int columnIndex = 0;
		JobViewerColumn.TYPE.setIndex(columnIndex++);
		TreeColumn column = new TreeColumn(jobsTree, SWT.NONE);
		// Width is the measured sample "cleanup" plus 32 and 16 pixels of padding, plus the
		// configured first-column margin.
		treeColumnLayout.setColumnData(column, new ColumnPixelData(gc.textExtent("cleanup").x + 32 + 16 + firstColMargin));
		column.setAlignment(SWT.RIGHT);
		column.setText(JobViewerColumn.TYPE.getName());
		column.setToolTipText("Shows the type of the job");
		column.addSelectionListener(getSelectionAdapter(column, JobViewerColumn.TYPE));
		UiTools.setMinimumColumnWidth(column);

		// Title column
		JobViewerColumn.TITLE.setIndex(columnIndex++);
		column = new TreeColumn(jobsTree, SWT.NONE);
		// Title is the only weighted column, so it takes whatever width the fixed-width columns
		// leave.
		treeColumnLayout.setColumnData(column, new ColumnWeightData(100));
		column.setAlignment(SWT.LEFT);
		column.setText(JobViewerColumn.TITLE.getName());
		column.setToolTipText("Shows the title of the job");
		column.addSelectionListener(getSelectionAdapter(column, JobViewerColumn.TITLE));
		UiTools.setMinimumColumnWidth(column);

		// Warnings column
		JobViewerColumn.WARNINGS.setIndex(columnIndex++);
		final TreeColumn warningsColumn = new TreeColumn(jobsTree, SWT.NONE);
		treeColumnLayout.setColumnData(warningsColumn, new ColumnPixelData(gc.textExtent("Warnings").x + 16));
		warningsColumn.setAlignment(SWT.CENTER);
		warningsColumn.setText(JobViewerColumn.WARNINGS.getName());
		warningsColumn.setToolTipText("Job execution warnings");
		warningsColumn.addSelectionListener(getSelectionAdapter(warningsColumn, JobViewerColumn.WARNINGS));
		UiTools.setMinimumColumnWidth(warningsColumn);

		// Status column
		JobViewerColumn.STATUS.setIndex(columnIndex++);
		column = new TreeColumn(jobsTree, SWT.NONE);
		treeColumnLayout.setColumnData(column, new ColumnPixelData(gc.textExtent("Sleeping").x + 16));
		column.setAlignment(SWT.LEFT);
		column.setText(JobViewerColumn.STATUS.getName());
		column.setToolTipText("Shows the status of the job");
		column.addSelectionListener(getSelectionAdapter(column, JobViewerColumn.STATUS));
		UiTools.setMinimumColumnWidth(column);

		// Last Execution column
		JobViewerColumn.LAST_EXECUTION.setIndex(columnIndex++);
		column = new TreeColumn(jobsTree, SWT.NONE);
		treeColumnLayout.setColumnData(column, new ColumnPixelData(gc.textExtent("Finished").x + 16));
		column.setAlignment(SWT.LEFT);
		column.setText(JobViewerColumn.LAST_EXECUTION.getName());
		column.setToolTipText("Shows the status of the last execution");
		column.addSelectionListener(getSelectionAdapter(column, JobViewerColumn.LAST_EXECUTION));
		UiTools.setMinimumColumnWidth(column);

		// Next run column
		if (!dvSyncToolMode) {
			JobViewerColumn.NEXT_RUN.setIndex(columnIndex++);
			column = new TreeColumn(jobsTree, SWT.NONE);
			// Width comes from a sample date-time string plus 16 pixels of padding.
			treeColumnLayout.setColumnData(column, new ColumnPixelData(gc.textExtent("88.88.88 88:88").x + 16));
			column.setAlignment(SWT.LEFT);
			column.setText(JobViewerColumn.NEXT_RUN.getName());
			column.setToolTipText("Shows the time when job will be triggered next time");
			column.addSelectionListener(getSelectionAdapter(column, JobViewerColumn.NEXT_RUN));
			UiTools.setMinimumColumnWidth(column);
		} else {
			// In sync-tool mode no next-run column exists; it gets index -2 and later columns
			// shift left by one.
			JobViewerColumn.NEXT_RUN.setIndex(-2);
		}

		// Enabled column
		JobViewerColumn.ENABLED.setIndex(columnIndex++);
		column = new TreeColumn(jobsTree, SWT.NONE);
		treeColumnLayout.setColumnData(column, new ColumnPixelData(gc.textExtent("Enabled").x + 16));
		column.setAlignment(SWT.LEFT);
		column.setResizable(true);
		column.setText(JobViewerColumn.ENABLED.getName());
		column.setToolTipText("Shows if the job is enabled or not");
		column.addSelectionListener(getSelectionAdapter(column, JobViewerColumn.ENABLED));
		UiTools.setMinimumColumnWidth(column);

		// Incremental column
		JobViewerColumn.INCREMENTAL.setIndex(columnIndex++);
		column = new TreeColumn(jobsTree, SWT.NONE);
		treeColumnLayout.setColumnData(column, new ColumnPixelData(gc.textExtent("Incremental").x + 16));
		column.setAlignment(SWT.LEFT);
		column.setResizable(true);
		column.setText(JobViewerColumn.INCREMENTAL.getName());
		column.setToolTipText("Shows if job is incremental or not");
		column.addSelectionListener(getSelectionAdapter(column, JobViewerColumn.INCREMENTAL));
		UiTools.setMinimumColumnWidth(column);

		// These three columns get indices but no TreeColumn, so their numbers continue past the
		// last visible column.
		JobViewerColumn.DELETE_OLD_DATA.setIndex(columnIndex++);
		JobViewerColumn.NEW_ROW_CHECK_EXP.setIndex(columnIndex++);
		JobViewerColumn.IDENTITY_EXP.setIndex(columnIndex);
		gc.dispose();

	}

	protected TreeViewer createJFaceViewer(final Composite parent) {
		// Multi-selection with full-row highlighting; headers are switched on so the sort
		// indicators show.
		final Tree jobsTree = new Tree(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		jobsTree.setHeaderVisible(true);
		return new TreeViewer(jobsTree);
	}

	protected void createTopPanel() {
		//
		// Search panel
		//
		final Composite searchPanel = new Composite(this, SWT.NONE);
		// Four grid cells in order: create button, search field, clean button, refresh button.
		searchPanel.setLayout(UiTools.createZeroMarginGridLayout(4));
		searchPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		//
		// Create sql job btn
		//
		createJobBtn = new Button(searchPanel, SWT.NONE);
		createJobBtn.setImage(UiTools.getPNGImage("add-16"));
		createJobBtn.setToolTipText("Create new SQL job");
		GridData layoutData = new GridData();
		// Excluded and hidden until setCreateJobDelegate supplies an operation.
		layoutData.exclude = true;
		createJobBtn.setLayoutData(layoutData);
		createJobBtn.setVisible(false);
		createJobBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (createJobOperation != null) {
					// The operation is run through UiTools.safeExecute with an error title and a
					// supplier of the server version.
					UiTools.safeExecute(createJobOperation, "Can`t create SQL job", () -> ServerVersion.getServerVersion(backEnd));
				}
			}
		});
		//
		// Search field
		//
		searchField = new Text(searchPanel, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		UiTools.enableCtrlAfor(searchField);
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The filter is updated from the listener's onModifyText rather than from every raw
		// keystroke.
		searchField.addModifyListener(new DelayedModifyListener() {

			@Override
			public void onModifyText(final ModifyEvent e) {
				updateFilter(searchField.getText());
			}

		});
		searchField.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// Clicking the cancel icon of the search field removes the filter.
				if (e.detail == SWT.ICON_CANCEL) {
					updateFilter("");
				}
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {

			}
		});
		//
		// Clean btn
		//
		final Button cleanBtn = new Button(searchPanel, SWT.NONE);
		cleanBtn.setImage(UiTools.getPNGImage("clean"));
		cleanBtn.setToolTipText("Clean filter");
		cleanBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Clearing the text also triggers the modify listener; the direct call drops the
				// filter immediately.
				searchField.setText("");
				updateFilter("");
			}
		});
		//
		// Refresh btn
		//
		refreshButton = new Button(searchPanel, SWT.NONE);
		refreshButton.setImage(UiTools.getPNGImage("reopen"));
		layoutData = new GridData();
		// Hidden and excluded from layout until setRefreshDelegate provides an operation.
		layoutData.exclude = true;
		refreshButton.setLayoutData(layoutData);
		refreshButton.setVisible(false);
		refreshButton.setToolTipText("Refresh the list of jobs.");
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (refreshOperation != null) {
					UiTools.safeExecute(refreshOperation, "Can`t refresh jobs", () -> ServerVersion.getServerVersion(backEnd));
				}
			}
		});

	}

	/**
	 * Builds the viewer in dependency order: viewer, hash lookup, column filters, comparator,
	 * listeners, content provider, columns, menu, tooltips.
	 */
	@SuppressWarnings({ "rawtypes" })
	protected void createTree() {
		//
		// Create layout
		//
		final Composite jobPanel = new Composite(this, SWT.NONE);
		jobPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		final TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
		jobPanel.setLayout(treeColumnLayout);
		//
		// Create viewer wrapper
		//
		treeViewer = createJFaceViewer(jobPanel);
		// JFace accepts hash lookup only before any input is set, so this must come before
		// setInput.
		treeViewer.setUseHashlookup(true);
		//
		// Column filter
		//
		ColumnFilterSupport.enableFor(treeViewer, new JobColumnFilterProvider(backEnd), new JobColumnValuesProvider());
		UiTools.enableCtrlAfor(treeViewer);
		//
		// Column sorter
		//
		treeComparator = new JobComparator();
		treeViewer.setComparator(treeComparator);
		// Add selection listener
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// Handle selection
				final ISelection selection = event.getSelection();
				// Only the first selected element drives the dependency highlighting.
				if (!selection.isEmpty()) {
					// Handle relations
					highlightOperatior.operate(((IStructuredSelection) selection).getFirstElement());
				}
			}
		});
		// Add expansion handling
		treeViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(final TreeExpansionEvent event) {
                // Expanded elements are recorded so updateFilter can reopen them after the tree is
                // refiltered.
                expandedElements.add(event.getElement());
            }
			@Override
			public void treeCollapsed(final TreeExpansionEvent event) {
                expandedElements.remove(event.getElement());
            }
		});
		// The root input list is used as-is; a job's children are its schedule list cast to an
		// observable list; any other element, such as a schedule, gets null.
		final IObservableFactory factory = new IObservableFactory() {
			@Override
			public IObservable createObservable(final Object target) {
				if (target instanceof IObservableList) {
					return (IObservable) target;
				} else if (target instanceof Job) {
					return (IObservableList) ((Job) target).getSchedule();
				}
				return null;
			}

		};
		// Default advisor with no overridden behaviour.
		final TreeStructureAdvisor advisor = new TreeStructureAdvisor() {};
		//
		// Column data
		//
		final DVObservableListTreeContentProvider contentProvider = new DVObservableListTreeContentProvider(factory, advisor);
		treeViewer.setContentProvider(contentProvider);
		// Columns are created after the content provider, and their indices are set before any
		// rows are labelled.
		createColumns(treeColumnLayout);
		//
		// Menu
		//
		menu = new Menu(treeViewer.getControl().getShell(), SWT.POP_UP);
		treeViewer.getTree().setMenu(menu);
		ExtendedToolTipSupport.enableFor(treeViewer, new ExtendedToolTipProvider() {
			
			@Override
			public String getToolTip(ViewerCell cell) {
				// In sync-tool mode, rows whose job has no match descriptor get an explanation
				// that they cannot be synced instead of the plain cell text.
				if(dvSyncToolMode){
					if(isEnabled(cell.getElement())){
						return cell.getText();
					}else{
						return "This Job/Schedule "+cell.getText()+" cannot be synced as the underlying object is still unknown to the remote system";
					}
				}else{
					return cell.getText();
				}
			}
		});
		
	}

	/**
	 * Schedules use their parent job's flag; elements that are neither jobs nor schedules count as
	 * enabled.
	 */
	protected boolean isEnabled(Object element) {
		if(element instanceof Job) {
			return ((Job)element).isMatchDescriptorExists();
		}else if(element instanceof Schedule) {
			return ((Schedule)element).getJob().isMatchDescriptorExists();
		}
		return true;
	}
	
	protected void updateFilter(final String searchPhrase) {
		if (!searchPhrase.isEmpty()) {
			// The new text must be stored before the refresh or addFilter below, because both
			// re-run select with it.
			searchFilter.setSearchText(searchPhrase);
			boolean hasFilter = false;
			// Check for existing
			for (final ViewerFilter viewerFilter : treeViewer.getFilters()) {
				if (viewerFilter == searchFilter) {
					hasFilter = true;
					break;
				}
			}
			// Adding the filter already refreshes the viewer; an installed filter is not added
			// twice and only needs a refresh.
			if (hasFilter) {
				treeViewer.refresh();
			} else {
				treeViewer.addFilter(searchFilter);
			}
		} else {
			// Remove filter
			treeViewer.removeFilter(searchFilter);
		}
		// Redraw is turned off while the recorded expansion state is restored, so the tree
		// repaints once.
		treeViewer.getTree().setRedraw(false);
		treeViewer.setExpandedElements(expandedElements.toArray());
		treeViewer.getTree().setRedraw(true);
	}

	public void registerDependencies(final Job job) {
		highlightOperatior.registerDependencies(job);
	}
	
	public void refreshUi() {
		treeViewer.refresh();
	};

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}


	/**
	 * Works in query mode for "?" phrases and in lowercase text mode otherwise; both modes let
	 * schedule rows through, so matching jobs keep their schedules.
	 */
	private class SearchFilter extends ViewerFilter {

		@Override
		public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
			// In query mode only jobs are tested; any other element passes at the end of this
			// branch.
			if (query) {
				if (element instanceof Job) {
					Job job = (Job) element;
					// Handle queries
					if (searchString.startsWith(TABLE_NAME_QUERY)) {
						String tableFullName = searchString.substring(TABLE_NAME_QUERY.length());
						if (job instanceof OptimizationJob) {
							OptimizationJob optJob = (OptimizationJob) job;
							// A table query matches only optimization jobs whose matched-table
							// list holds the name, ignoring case.
							return containsIgnoreCase(optJob.getOptimization().getMatchedTables(), tableFullName);
						}
					} else if (searchString.startsWith(MAT_TABLE_PREFIX_QUERY)) {
						String matTable = searchString.substring(MAT_TABLE_PREFIX_QUERY.length()).toLowerCase();
						if (job instanceof OptimizationJob) {
							OptimizationJob optJob = (OptimizationJob) job;
							String matTablePrefix;
							matTablePrefix = optJob.getOptimization().getMatTablePrefix().toLowerCase();
							// The match runs from the given name to the job's prefix: name
							// "mv_sales" with prefix "mv_" matches.
							return matTable.startsWith(matTablePrefix);
						}
					} else if (searchString.startsWith(JOBID_QUERY)) {
						try {
							String jobIdString = searchString.substring(JOBID_QUERY.length());
							// "?id=abc" throws NumberFormatException and is caught below, so every
							// job stays visible while the id is incomplete.
							long jobId = Long.valueOf(jobIdString);
							if (job.getId() == jobId) {
								return true;
							} else {
								return false;
							}
						} catch (NumberFormatException e) {
							// Not a number: do not filter
							return true;
						}
					} else if (searchString.startsWith(OPTIMIZATIONID_QUERY)) {
                        try {
                            String optIdString = searchString.substring(OPTIMIZATIONID_QUERY.length());
                            long optId = Long.valueOf(optIdString);
                            // Once the id parses, jobs that are not optimization jobs are hidden.
                            if (!(job instanceof OptimizationJob)) {
                                return false;
                            }
                            if (((OptimizationJob) job).getOptimization().getId() == optId) {
                                return true;
                            } else {
                                return false;
                            }

                        } catch (NumberFormatException e) {
                            // Not a number: do not filter
                            return true;
                        }
					} else if (searchString.startsWith(STAT_SCHEMA_NAME_QUERY)) {
						String schemaName = searchString.substring(STAT_SCHEMA_NAME_QUERY.length());
						// Only "stat" jobs can match, and only when the description contains
						// "schema: <name>;", compared in lower case.
						if (job.getType().equalsIgnoreCase("stat") && job.getDescription().toLowerCase().contains("schema: " + schemaName.toLowerCase() + ";")) {
							return true;
						} else {
							return false;
						}
					} else if (searchString.startsWith(JOB_TYPE_QUERY)) {
						String jobType = searchString.substring(JOB_TYPE_QUERY.length());
						// "?jobtype=stat", as built by createStatsTypeQuery, keeps only jobs of
						// that type.
						return job.getType().equalsIgnoreCase(jobType);
					}
					// Jobs that match no branch are hidden, so an unknown "?" prefix hides every
					// job.
					return false;
				} else {
					return true;
				}
			} else {
				// Filter by search pattern
				if (element instanceof Schedule) {
					return true;
				}
				// In text mode a job passes when its SQL or any of five column values contains the
				// phrase.
				return itemMaches(element);
			}
		}

		public void setSearchText(final String s) {
			// Query strings keep their case for parsing; plain phrases are lowercased to match the
			// lowercased values.
			if (s.startsWith("?")) {
				query = true;
				this.searchString = s;
			} else {
				query = false;
				this.searchString = s.toLowerCase();
			}
		}

		// Queries handling
		private boolean query;
		/**
		 * A SQL job matches on its SQL text first; other jobs go straight to the column check.
		 */
		private boolean itemMaches(final Object element) {
			if (element instanceof SqlJob) {
				String sql = ((SqlJob) element).getSql();
				if (sql != null) {
					if (sql.toLowerCase().contains(searchString)) {
						return true;
					}
				}
			}
			// Only type, title, warnings, status and last execution are searched; next run,
			// enabled and the other columns are not.
			return Arrays.asList(JobViewerColumn.TYPE, JobViewerColumn.TITLE, JobViewerColumn.WARNINGS, JobViewerColumn.STATUS, JobViewerColumn.LAST_EXECUTION)
					.stream()
					.anyMatch(
							(column) -> getStringValue(element, column) != null && getStringValue(element, column).toLowerCase().contains(
									searchString));
		}

		/**
		 * Returns false for an empty list.
		 */
		private boolean containsIgnoreCase(final List<String> list, final String soughtFor) {
			for (final String current : list) {
				if (current.equalsIgnoreCase(soughtFor)) {
					return true;
				}
			}
			return false;
		}

		private String searchString;

	}

	/**
	 * Field direction is 1 for descending and 0 for ascending; 1 - direction toggles it and
	 * getDirection maps it to the SWT indicator.
	 */
	private class JobComparator extends ViewerComparator {
		private static final int DESCENDING = 1;
		private int direction = DESCENDING;
		/**
		 * NOT_AVAILABLE at first, so rows keep title order until a header is clicked.
		 */
		private JobViewerColumn jobViewerColumn = JobViewerColumn.NOT_AVAILABLE;

		public JobComparator() {
			this.direction = DESCENDING;
		}

		@Override
		public int compare(final Viewer viewer, final Object e1, final Object e2) {
			int rc = 0;
			switch (jobViewerColumn) {
			case NOT_AVAILABLE:
				rc = 0;
				break;
			case WARNINGS:
				// Example: jobs with 3 and 10 warnings give -1, and the descending flip makes it
				// 1, so the job with 10 comes first.
				rc = cmpWarningsCount(e1, e2);
				break;
			case ENABLED:
				final boolean enabled1 = getEnabled(e1);
				final boolean enabled2 = getEnabled(e2);
				if (enabled1 == enabled2) {
	                rc = 0;
	            } else {
	                // In ascending order disabled rows come before enabled ones.
	                rc = enabled1 ? 1 : -1;
	            }
				break;
			case NEXT_RUN: {
				Date nextRun1 = getNextRun(e1);
				if (nextRun1 == null) {
					// A missing next run counts as the epoch, so it sorts first in ascending order
					// and last in descending order.
					nextRun1 = new Date(0);
				}
				Date nextRun2 = getNextRun(e2);
				if (nextRun2 == null) {
					nextRun2 = new Date(0);
				}
				rc = nextRun1.compareTo(nextRun2);
				break;
			}
			default:
				rc = defaultCmp(e1, e2);
				break;
			}
			// If descending order, flip the direction
			if (direction == DESCENDING) {
				// The flip is applied before the title tiebreak, so ties are always ordered by
				// ascending title whatever the direction.
				rc = -rc;
			}
			// Compare by Title if is it a same
			if (rc == 0) {
				// Null titles, such as a SQL job without a description, compare as "".
				String strVal1 = getStringValue(e1, JobViewerColumn.TITLE);
				strVal1 = strVal1 == null ? "" : strVal1;
				final String strVal2 = getStringValue(e2, JobViewerColumn.TITLE);
				rc = strVal1.compareToIgnoreCase(strVal2 == null ? "" : strVal2);
			}
			// When titles also tie, ordering falls back to the standard ViewerComparator
			// comparison.
			return rc != 0 ? rc : super.compare(viewer, e1, e2);

		}

		public int getDirection() {
			// Direction 1 shows SWT.DOWN and 0 shows SWT.UP.
			return direction == 1 ? SWT.DOWN : SWT.UP;
		}

		/**
		 * Clicking the same header again flips between descending and ascending; a new column
		 * always starts descending.
		 */
		public void setColumn(final JobViewerColumn columnName) {
			if (columnName == this.jobViewerColumn) {
				// Same column as last sort;
				// toggle the direction
				direction = 1 - direction;
			} else {
				// New column; do a descending sort
				this.jobViewerColumn = columnName;
				direction = DESCENDING;
			}
		}

		private int defaultCmp(final Object e1, final Object e2) {
			// Compares the column's display text, ignoring case; schedules give "" for job-only
			// columns, so they tie there.
			return getStringValue(e1, jobViewerColumn).compareToIgnoreCase(getStringValue(e2, jobViewerColumn));
		}

		/**
		 * @param e1
		 *            - e1
		 * @param e2
		 *            - e2
		 * @return value
		 */
		private int cmpWarningsCount(final Object e1, final Object e2) {
			// Only two jobs are compared by count; a schedule in either position falls back to the
			// text comparison.
			if (e1 instanceof Job && e2 instanceof Job) {
				final Job job1 = (Job) e1;
				final Job job2 = (Job) e2;
				return Integer.compare(job1.getWarningsCount(), job2.getWarningsCount());
			} else {
				return defaultCmp(e1, e2);
			}

		}

	}

}
