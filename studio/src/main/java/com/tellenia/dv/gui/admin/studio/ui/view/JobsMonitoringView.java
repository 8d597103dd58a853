/*
 * Hosts the jobs monitoring part: a JobTreeViewer above a JobDetailsViewer in a vertical sash. The
 * job list is loaded from the backend's job service, either when the part is created or when the
 * backend-initialized event arrives. While the list loads, the part is disabled and its label
 * shows "(loading)". Tree selections are published to ESelectionService, where
 * JobsMonitoringMenuManager and command handlers read them. After a UI refresh, the last single
 * job TreeItem is selected again if it is still a top-level item. The static helpers pass filter
 * query strings through from JobTreeViewer.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.JobTreeViewer;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

public class JobsMonitoringView {
	private static final String JOBS = "Jobs";
	private static final String JOBS_LOADING = "Jobs (loading)";

	@Inject
	protected IBackEnd backEnd;

	@Inject
	private ECommandService commandService;
	@Inject
	private IEclipseContext context;
	@Inject
	private EHandlerService handlerService;

	private JobTreeViewer jobTreeViewer;
	private JobDetailsViewer jobDetailsViewer;
	@Inject
	private NotificationService notificationService;

	private Composite parentComposite;
	@Inject
	private ESelectionService selectionService;
	private MPart part;
	/**
	 * Created in createControls from the injected backend and context. The create-job delegate
	 * uses it to start a new SQL job.
	 */
	private JobActions jobActions;
	
	/**
	 * TreeItem of the last job selected on its own, used by refreshJobUi to select it again. It is
	 * cleared on multi-selection or when the item no longer appears at the top level.
	 */
	private TreeItem selectedItem;

	public static String createMatTablePrefixQuery(String matTableName) {
		return JobTreeViewer.createMatTablePrefixQuery(matTableName);
	}

	public static String createOptIdQuery(long id) {
		return JobTreeViewer.createOptIdQuery(id);
	}

	public static String createJobIdQuery(Long jobId) {
		return JobTreeViewer.createJobIdQuery(jobId);
	}

	/**
	 * Drops everything up to the last dot of each name: "s.db.T1" and "T2" become "T1||T2".
	 * lastIndexOf returns -1 when there is no dot, so substring(0) keeps the whole name.
	 */
	public static String createTablesQuery(List<String> tableNames) {

		List<String> shortedTableNames = new ArrayList<String>();

		for (String tableName : tableNames) {
			shortedTableNames.add(tableName.substring(tableName.lastIndexOf(".") + 1));
		}
		return Joiner.on("||").skipNulls().join(shortedTableNames);

	}

	public static String createSchemaStatsQuery(Schema schema) {
		return JobTreeViewer.createSchemaStatsQuery(schema);
	}

	public static String createStatsTypeQuery() {
		return JobTreeViewer.createStatsTypeQuery();
	}

	public static String createTableNameQuery(String tableFullName) {
		return JobTreeViewer.createTableNameQuery(tableFullName);
	}

	/**
	 * The tree viewer must exist before the details viewer, which is constructed with it. Sash
	 * weights 10 and 4 give the tree about 10/14 of the height.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.parentComposite = parent;
		this.part = part;
		jobActions = new JobActions(backEnd, context);

		SashForm sashForm = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
		createViewer(sashForm);
		createPropertiesView(sashForm);
		sashForm.setWeights(new int[] { 10, 4 });
		UiTools.adjustPartBackground(parentComposite, sashForm);

		// Applies the current backend state directly, so a part opened after the backend was
		// initialized still loads its jobs.
		backEndInitializedHandler(backEnd.isInitialized());
	}

	private void createPropertiesView(SashForm sashForm) {
		jobDetailsViewer = new JobDetailsViewer(sashForm, jobTreeViewer, context);
	}

	public void setFilter(String searchPhrase) {
		jobTreeViewer.setFilter(searchPhrase);
	}

	@Focus
	public void setFocus() {
		jobTreeViewer.getControl().setFocus();
	}

	@Inject
	@Optional
	void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
		// This handler also runs on broadcast events, which can arrive after the part's widgets
		// are disposed.
		if (parentComposite.isDisposed()) {
			return;
		}
		// The part stays disabled until the job list has been set or fetching it fails; when the
		// backend is not initialized it is never re-enabled here.
		UiTools.deepEnable(parentComposite, false);
		if (initiazed) {
			part.setLabel(JOBS_LOADING);
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					List<Job> jobs;
					try {
						// The fetch runs inside safeExecute. The tree input, the re-enable and the
						// label reset are then posted with asyncExec on the current Display.
						jobs = backEnd.getJobService().getJobs();
					} catch (Exception e) {
						// Restores the label and re-enables the part on failure so it does not stay
						// on "(loading)"; the exception is then rethrown so safeExecute reports it.
						part.setLabel(JOBS);
						UiTools.deepEnable(parentComposite, true);
						throw e;
					}

					Display.getCurrent().asyncExec(new Runnable() {
						@Override
						public void run() {
							jobTreeViewer.setInput(jobs);
							
							UiTools.deepEnable(parentComposite, true);
							part.setLabel(JOBS);
						}
					});
					
				}
			}, "Can`t read the list of jobs.", ()-> ServerVersion.getServerVersion(backEnd));
		} else {
			// Clears the tree and drops the "(loading)" label. The part stays disabled.
			jobTreeViewer.setInput(null);
			part.setLabel(JOBS);
		}
	}

	private void createViewer(Composite parent) {
		jobTreeViewer = new JobTreeViewer(parent, backEnd);
		// Clears the shared selection when the tree is disposed, so handlers do not act on a job
		// from a closed view.
		jobTreeViewer.getControl().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				selectionService.setSelection(null);
			}
		});
		// Created through the context so its injected fields, including selectionService, are
		// filled.
		jobTreeViewer.setMenuManager(
				(SelectionAwareMenuManager) ContextInjectionFactory.make(JobsMonitoringMenuManager.class, context));
		// Shows the filter notice when filtering is on, reloads the jobs in the tree, then runs
		// the same UI refresh as the refresh event.
		jobTreeViewer.setRefreshDelegate(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				if (jobTreeViewer.isFilteringEnabled()) {
					notificationService.info(Notification.Info.FILTER_ENABLED);
				}
				jobTreeViewer.refreshJobs();
				refreshJobUi(true);

			}

		});
		jobTreeViewer.setCreateJobDelegate(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {

				jobActions.createNewSqlJob();

			}

		});
		// Maps the DEL key on the tree to the delete-job command.
		ContextInjectionFactory.make(KeyBindingHandler.class, context).bind(
				jobTreeViewer.getControl(), KeyBindingHandler.Key.DEL, "com.tellenia.dv.gui.admin.studio.deleteJob");
		selectionService.setSelection(null);
		jobTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					// Several rows are published as a List, which the menu manager handles in its
					// list branch.
					if (selection.size() > 1) {
						selectionService.setSelection(selection.toList());
						selectedItem = null;
					} else if (selection.getFirstElement() instanceof Job || selection.getFirstElement() instanceof Schedule) {
						// The reference comparison skips republishing when the same object is
						// already the selection. Only a Job records its TreeItem for later
						// selection.
						if (selectionService.getSelection() != selection.getFirstElement()) {
							selectionService.setSelection(selection.getFirstElement());
							if (selection.getFirstElement() instanceof Job) {
								selectedItem = jobTreeViewer.getTreeViewer().getTree().getSelection()[0];
							}
						}
					} else if (selection.getFirstElement() == null) {
						selectionService.setSelection(null);
						selectionService.setSelection(null);
					}
				}
			}
		});
		// Every double-click runs the edit-schedule command, whatever row type is under the
		// cursor.
		jobTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				ParameterizedCommand command = commandService.createCommand(
						"com.tellenia.dv.gui.admin.studio.editSchedule", null);
				handlerService.executeHandler(command);
			}
		});
	}
	
	/**
	 * Asks the job service to refresh. Failures are reported by safeExecute with the given message
	 * and the server version.
	 */
	public void refresh() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				backEnd.getJobService().refresh();
			}
		}, "Unable to refresh the list of jobs", ()-> ServerVersion.getServerVersion(backEnd));
	}

	@Inject
	@Optional
	public void registerDependencies(@UIEventTopic("EVENTTOPIC_SCHEDULE_CREATED") Job job) {
		jobTreeViewer.registerDependencies(job);
	}

	/**
	 * Refreshes both viewers, then restores the remembered selection. Tree.getItems returns only
	 * top-level items, so a remembered item nested under another node is forgotten.
	 */
	@Inject
	@Optional
	public void refreshJobUi(@UIEventTopic("EVENTTOPIC_JOBUI_REFRESH") boolean refresh) {
		if (refresh) {
			jobTreeViewer.refreshUi();
			jobDetailsViewer.refreshUi();
			if (selectedItem != null) {
				TreeItem[] items = jobTreeViewer.getTreeViewer().getTree().getItems();
				if (!Arrays.asList(items).contains(selectedItem)) {
					selectedItem = null;
				} else {
					jobTreeViewer.getTreeViewer().setSelection(new StructuredSelection(selectedItem.getData()));
				}
			}
		}
	}
}
