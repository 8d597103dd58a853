/*
 * Wizard page that holds three tabs for schemas, optimizations and jobs in a tab folder. The page
 * loads their data from the backend in a long-running task, then initializes each tab from it. The
 * four fetched lists are written and read under one lock. sync and getSelectedDvSyncObjects both
 * combine the tabs in the same order: schemas, optimizations, jobs.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncJobInfo;
import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncOptimizationInfo;
import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncScheduleInfo;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class DvSyncSettingsPage extends WizardPage {

	@Inject
	@Preference("ui.sqleditor.separator")
	private String sqlEditorSeparator;
	@Inject
	private IEclipseContext context;
	@Inject
	protected IBackEnd backEnd;
	private DvSyncSchemasTab schemaTab;
	private DvSyncOptimizationsTab optimizationsTab;
	private TabFolder tabFolder;
	/**
	 * Filled by addTab in creation order.
	 */
	private List<AbstractDvSyncToolTab> tabs;
	private DvSyncJobsTab jobsTab;
	private List<VirtualSchema> dvSyncSchemas;
	private List<DvSyncOptimizationInfo> optimizationsInfo;
	private List<DvSyncJobInfo> jobsInfo;
	private List<DvSyncScheduleInfo> schedulesInfo;
	/**
	 * Held while the four data lists below are assigned and while the tabs are initialized from
	 * them.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public DvSyncSettingsPage() {
		super("Synchronization settings");
		setTitle("Synchronization settings");
		setDescription("Select changes to synchronize");
		setPageComplete(true);
		this.tabs = new ArrayList<>();
	}

	@Override
	public void createControl(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));

		tabFolder = new TabFolder(container, SWT.NONE);

		// Each tab is built through the injection factory so its injected fields are filled from
		// this page's context, and it gets its control at once through addTab.
		schemaTab = ContextInjectionFactory.make(DvSyncSchemasTab.class, context);
		addTab(schemaTab);

		optimizationsTab = ContextInjectionFactory.make(DvSyncOptimizationsTab.class, context);
		addTab(optimizationsTab);

		jobsTab = ContextInjectionFactory.make(DvSyncJobsTab.class, context);
		addTab(jobsTab);

		// Fetches schemas, optimizations, jobs and schedules under the lock. A failure is reported
		// with the first message, and the second text describes the task while it runs.
		UiTools.runLongRunningTask(Display.getDefault().getActiveShell(), new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				lock.lock();
				try {
					DvSyncSettingsPage.this.dvSyncSchemas = backEnd.getSchemaService().getDvSyncSchemas();
					DvSyncSettingsPage.this.optimizationsInfo = backEnd.getJobService().fetchDvSyncOptimizationsInfo();
					DvSyncSettingsPage.this.jobsInfo = backEnd.getJobService().fetchDvSyncJobsInfo();
					DvSyncSettingsPage.this.schedulesInfo = backEnd.getJobService().fetchDvSyncSchedulesInfo();
				} finally {
					lock.unlock();
				}
			}
		}, "Can`t retrieve the CData Virtuality synchronization details.", "Retrieving the CData Virtuality synchronization details.",
				() -> ServerVersion.getServerVersion(backEnd));
		// Tab initialization is wrapped so that an exception, for example from building jobs, is
		// reported with this message instead of propagating.
		UiTools.safeExecute(() -> initTabsGuarded(), "Error during initialization of the CData Virtuality synchronization details.",
				() -> ServerVersion.getServerVersion(backEnd));
        getShell().setMinimumSize(IAppConstants.Sizes.getGenericWizardPage());
	}

	private void initTabsGuarded() throws SQLException {
		lock.lock();
		try {
			// A null schema list leaves the schemas tab's tree input unchanged, because initialize
			// skips setInput for null.
			schemaTab.initialize(dvSyncSchemas);
			optimizationsTab.initialize(convertToOptimizations());
			jobsTab.initialize(convertToJobs());
		} finally {
			lock.unlock();
		}
	}

	public String sync(boolean dryRun) throws BackEndException, IOException {
		// Each tab returns its own script string, and they are concatenated in tab order.
		String sync = schemaTab.sync(dryRun).concat(optimizationsTab.sync(dryRun)).concat(jobsTab.sync(dryRun));
		return sync;
	}

	public List<Object> getSelectedDvSyncObjects() {
		// Appends to the list returned by the schemas tab, which is a new list built on every
		// call.
		List<Object> selectedDvSyncObjects = schemaTab.getSelectedDvSyncObjects();
		selectedDvSyncObjects.addAll(optimizationsTab.getSelectedDvSyncObjects());
		selectedDvSyncObjects.addAll(jobsTab.getSelectedDvSyncObjects());
		return selectedDvSyncObjects;
	}

	private List<DvSyncOptimization> convertToOptimizations() throws SQLException {
		// The same container is passed to each factory call, then filled and returned.
		NonDisposableWritableList container = new NonDisposableWritableList();
		for (DvSyncOptimizationInfo optimizationInfo : optimizationsInfo) {
			DvSyncOptimization optimization = backEnd.getJobService().createDvSyncOptimizationFrom(optimizationInfo, container);
			container.add(optimization);
		}
		return container;
	}

	private List<Job> convertToJobs() throws SQLException {
		// Jobs are keyed by name, so a later job with a duplicate name replaces the earlier one.
		// Schedules are then attached through this map, and HashMap leaves the order of the
		// returned jobs unspecified.
		Map<String, Job> nameToJob = new HashMap<>();
		NonDisposableWritableList container = new NonDisposableWritableList();
		for (DvSyncJobInfo jobInfo : jobsInfo) {
			Job job = backEnd.getJobService().createDvSyncJobFrom(jobInfo, container);
			nameToJob.put(job.getJobName(), job);
		}
		for (DvSyncScheduleInfo scheduleInfo : schedulesInfo) {
			backEnd.getJobService().createDvSyncScheduleFrom(nameToJob, scheduleInfo);
		}
		container.addAll(nameToJob.values());
		return container;
	}

	private void addTab(AbstractDvSyncToolTab tab) {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(tab.getTitle());
		// The panel is a child of the folder, which a TabItem control must be, and the tab draws
		// its own widgets into it.
		Composite panel = new Composite(tabFolder, SWT.NONE);
		panel.setLayout(new FillLayout());
		tab.createControl(panel);
		tabItem.setControl(panel);
		tabs.add(tab);
	}

	@Override
	public IWizardPage getNextPage() {
		return super.getNextPage();
	}
}
