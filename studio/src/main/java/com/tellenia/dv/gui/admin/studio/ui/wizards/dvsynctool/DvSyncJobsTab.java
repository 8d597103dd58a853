/*
 * Shows jobs and their schedules as a two-level checkbox tree and turns the checked items into
 * backend sync calls whose returned statements are joined into one script. The nested viewer wraps
 * a checkbox tree viewer whose listener keeps jobs and schedules consistent and unchecks elements
 * that isEnabled rejects. sync reads the check state on the UI thread, groups it by each job's
 * sync type, and sends jobs and schedules to the job service separately. doCreateControls must run
 * before initialize, sync or checkAll, because they all use the viewer it creates.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Job.DVSyncType;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.viewers.JobTreeViewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class DvSyncJobsTab extends AbstractDvSyncToolTab {

	/**
	 * Assigned only in doCreateControls; every other method of the tab dereferences it.
	 */
	private JobCheckTreeViewer jobCheckTreeViewer;

	public DvSyncJobsTab() {
		super("Jobs");
	}

	/**
	 * Job tree in which jobs are the checkable roots and their schedules the checkable children,
	 * with disabled elements drawn in a lighter color.
	 */
	public class JobCheckTreeViewer extends JobTreeViewer {

		/**
		 * Assigned in createJFaceViewer; every method below assumes that has already run.
		 */
		private CheckboxTreeViewer checkboxTreeViewer;

		public JobCheckTreeViewer(Composite parent) {
			super(parent, DvSyncJobsTab.this.backEnd, 20, false);
		}

		public JobCheckTreeViewer(Composite parent, boolean dvsyncToolMode) {
			super(parent, DvSyncJobsTab.this.backEnd, 20, dvsyncToolMode);
		}

		public void addCheckStateListener(ICheckStateListener listener) {
			checkboxTreeViewer.addCheckStateListener(listener);
		}

		/**
		 * Each checked job gets an entry, with an empty list if none of its schedules is checked.
		 * Each checked schedule is added under its owning job, which creates the job's entry even
		 * when the job itself is unchecked. Schedules are grouped by their job's sync type. For
		 * example, an unchecked CHANGED job J with checked schedule S gives CHANGED → {J: [S]}.
		 * All four buckets are always present, even when empty.
		 */
		public Map<DVSyncType, Map<Job, List<Schedule>>> getCheckedForSyncing() {
			Map<DVSyncType, Map<Job, List<Schedule>>> syncTypeToCheckedJobsMap = new HashMap<DVSyncType, Map<Job, List<Schedule>>>();

			syncTypeToCheckedJobsMap.put(DVSyncType.CREATED, new HashMap<Job, List<Schedule>>());
			syncTypeToCheckedJobsMap.put(DVSyncType.CHANGED, new HashMap<Job, List<Schedule>>());
			syncTypeToCheckedJobsMap.put(DVSyncType.DROPPED, new HashMap<Job, List<Schedule>>());
			syncTypeToCheckedJobsMap.put(DVSyncType.NONE, new HashMap<Job, List<Schedule>>());
			
			for (Object object : checkboxTreeViewer.getCheckedElements()) {
				if (object instanceof Job) {
					Map<Job, List<Schedule>> checkedJobs = syncTypeToCheckedJobsMap.get(((Job) object).getDvSyncType());
					if (!checkedJobs.containsKey(object)) {
						checkedJobs.put((Job) object, new ArrayList<Schedule>());
					}
				}else if(object instanceof Schedule){
					Map<Job, List<Schedule>> checkedJobs = syncTypeToCheckedJobsMap.get(((Schedule) object).getJob().getDvSyncType());
					List<Schedule> scheduleList;
					if(checkedJobs.containsKey(((Schedule) object).getJob())){
						scheduleList = checkedJobs.get(((Schedule) object).getJob());
					}else{
						scheduleList = new ArrayList<>();
						checkedJobs.put(((Schedule) object).getJob(), scheduleList);
					}
					scheduleList.add((Schedule) object);
				}
			}
			return syncTypeToCheckedJobsMap;
		}
		
		/**
		 * Same grouping as getCheckedForSyncing, but without splitting by sync type.
		 */
		public Map<Job, List<Schedule>> getCheckedForPreview() {
			Map<Job, List<Schedule>> checkedJobs = new HashMap<Job, List<Schedule>>();

			for (Object object : checkboxTreeViewer.getCheckedElements()) {
				if (object instanceof Job) {
					if (!checkedJobs.containsKey(object)) {
						checkedJobs.put((Job) object, new ArrayList<Schedule>());
					}
				}else if(object instanceof Schedule){
					List<Schedule> scheduleList;
					if(checkedJobs.containsKey(((Schedule) object).getJob())){
						scheduleList = checkedJobs.get(((Schedule) object).getJob());
					}else{
						scheduleList = new ArrayList<>();
						checkedJobs.put(((Schedule) object).getJob(), scheduleList);
					}
					scheduleList.add((Schedule) object);
				}
			}
			return checkedJobs;
		}
		
		/**
		 * Counts jobs and schedules together, so it is comparable with getElementCount.
		 */
		public int getCheckedCount() {
			return checkboxTreeViewer.getCheckedElements().length;
		}

		/**
		 * Counts items on every level of the tree, roots plus their descendants.
		 */
		public int getElementCount() {
			return countTreeItems(checkboxTreeViewer.getTree().getItems());
		}

		/**
		 * Only roots and their direct children are touched. Jobs that isEnabled rejects keep their
		 * own state, and so do all of their schedules.
		 */
		public void setAllChecked(boolean checked) {
			for (TreeItem item : checkboxTreeViewer.getTree().getItems()) {
				if(isEnabled(item.getData())){
					item.setChecked(checked);
					for(TreeItem childItem : item.getItems()){
						childItem.setChecked(checked);
					}
				}
			}
		}
		
		@Override
		protected void createTree() {
			// The parent's tree setup runs first, then its content provider is replaced with this
			// job/schedule hierarchy.
			super.createTree();
			checkboxTreeViewer.setContentProvider(new ITreeContentProvider() {

				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

				}

				@Override
				public void dispose() {

				}

				@Override
				public boolean hasChildren(Object element) {
					// Only jobs with at least one schedule can be expanded; schedules are always
					// leaves.
					if (element instanceof Job) {
						return !((Job) element).getSchedule().isEmpty();
					}
					return false;
				}

				@Override
				public Object getParent(Object element) {
					// Parents are not resolved through the provider; the check listener reaches a
					// schedule's job through Schedule.getJob instead.
					return null;
				}

				@Override
				public Object[] getElements(Object inputElement) {
					// The input must be a list of jobs; any other input yields no root elements.
					if(inputElement instanceof List){
						return ((List<Job>) inputElement).toArray();
					}
					return null;
				}

				@Override
				public Object[] getChildren(Object parentElement) {
					if (parentElement instanceof Job) {
						return ((Job) parentElement).getSchedule().toArray();
					}
					return null;
				}
			});
		}

		protected TreeViewer createJFaceViewer(Composite parent) {
			// The SWT.CHECK style puts the checkboxes on the tree items that the checkbox viewer
			// relies on.
			Tree jobsTree = new Tree(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			jobsTree.setHeaderVisible(true);
			
			checkboxTreeViewer = new GrayableCheckboxTreeViewer(jobsTree);

			// Checking or unchecking a job applies the same state to its whole subtree. Checking a
			// schedule also checks its job, but unchecking a schedule leaves the job as it is. A
			// click on a disabled element is reverted to unchecked.
			checkboxTreeViewer.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					boolean checked = event.getChecked();
					Object element = event.getElement();
					if (isEnabled(element)) {
						if (element instanceof Job) {
							checkboxTreeViewer.setSubtreeChecked(element, checked);
						}else if(element instanceof Schedule && checked){
							checkboxTreeViewer.setChecked(((Schedule) element).getJob(), checked);
							checkboxTreeViewer.setChecked(element, checked);
						}
					}else{
						checkboxTreeViewer.setChecked(element, false);
					}
				}
			});
			return checkboxTreeViewer;
		}

		/**
		 * Expanding everything shows each job's schedules right away, without the user opening
		 * each job.
		 */
		public void setInput(List<Job> input) {
			super.setInput(input);
			checkboxTreeViewer.expandAll();
		}

		private int countTreeItems(TreeItem[] treeItems) {
			int count = 0;
			for (TreeItem treeItem : treeItems) {
				count++;
				count += countTreeItems(treeItem.getItems());
			}
			return count;
		}
		
		/**
		 * Wraps a table label provider so that text and images come from it, while the foreground
		 * color marks whether isEnabled accepts the element.
		 */
		private class JobCellLableProvider extends CellLabelProvider {

			private ITableLabelProvider delegate;

			public JobCellLableProvider(ITableLabelProvider delegate) {
				super();
				this.delegate = delegate;
			}

			@Override
			public void update(ViewerCell cell) {
				cell.setImage(delegate.getColumnImage(cell.getElement(), cell.getColumnIndex()));
				cell.setText(delegate.getColumnText(cell.getElement(), cell.getColumnIndex()));
				if (isEnabled(cell.getElement())) {
					cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
				} else {
					cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
				}
			}
		}
		
		/**
		 * Checkbox viewer that routes any table label provider through JobCellLableProvider, so
		 * disabled elements are drawn lighter whichever provider is set.
		 */
		private class GrayableCheckboxTreeViewer extends CheckboxTreeViewer{

			public GrayableCheckboxTreeViewer(Tree tree) {
				super(tree);
			}
			
			public void setLabelProvider(IBaseLabelProvider labelProvider) {
				if (labelProvider instanceof ITableLabelProvider) {
					super.setLabelProvider(new JobCellLableProvider((ITableLabelProvider) labelProvider));
				} else {
					super.setLabelProvider(labelProvider);
				}
			}
			
		}

	}

	@Override
	public String sync(boolean dryRun) throws BackEndException, IOException {
		StringBuilder syncScript = new StringBuilder();

		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				Map<DVSyncType, Map<Job, List<Schedule>>> checked = jobCheckTreeViewer.getCheckedForSyncing();
				for(Map.Entry<DVSyncType, Map<Job, List<Schedule>>> entry : checked.entrySet()){
					Map<Job, List<Schedule>> value = entry.getValue();
					List<Job> checkedJobs = new ArrayList<>(value.keySet());
					switch(entry.getKey()){
					case CHANGED:
					case CREATED:
						syncJobs(dryRun, syncScript, checkedJobs);
						syncSchedules(dryRun, syncScript, value);
						break;
					case DROPPED:
						// a dropped job is only synced when all of its schedules are checked
						List<Job> droppedJobsToBeSynced = new ArrayList<>();
						for(Job job : checkedJobs){
							if(job.getSchedule().size() == value.get(job).size()){
								droppedJobsToBeSynced.add(job);
							}
						}
						syncJobs(dryRun, syncScript, droppedJobsToBeSynced);
						syncSchedules(dryRun, syncScript, value);
						break;
					case NONE:
						syncSchedules(dryRun, syncScript, value);
						break;
					}
				}
			}
		});

		return syncScript.toString();
	}

	/**
	 * Puts the schedules of all jobs in the bucket into one list and makes one backend call for
	 * them.
	 */
	private void syncSchedules(boolean dryRun, StringBuilder syncScript, Map<Job, List<Schedule>> value) {
		Collection<List<Schedule>> values = value.values();
		List<Schedule> schedulesToBeSynced = new ArrayList<>();
		for (List<Schedule> list : values) {
			schedulesToBeSynced.addAll(list);
		}
		syncSchedules(dryRun, syncScript, schedulesToBeSynced);
	}

	/**
	 * A backend error is reported through ExceptionUtils and only skips this batch, so the rest of
	 * the script is still built. Statements are joined with ";;" and the batch ends with ";;\n".
	 * For example, ["A","B"] becomes "A;;B;;\n".
	 */
	private void syncJobs(boolean dryRun, StringBuilder syncScript, List<Job> checkedJobs) {
		if (!checkedJobs.isEmpty()) {
			List<String> syncedJobs = null;
			try {
				syncedJobs = backEnd.getJobService().syncJobs(dryRun, checkedJobs);
			} catch (BackEndException e) {
				ExceptionUtils.handleException(e, "Error while syncing jobs", () -> {return ServerVersion.getServerVersion(backEnd);});
			}
			if (syncedJobs != null) {
				syncScript.append(String.join(";;", syncedJobs)).append(";;\n");
			}
		}
	}

	private void syncSchedules(boolean dryRun, StringBuilder syncScript, List<Schedule> checkedSchedules) {
		if (!checkedSchedules.isEmpty()) {
			List<String> syncedSchedules = null;
			try {
				 syncedSchedules = backEnd.getJobService().syncSchedules(dryRun, checkedSchedules);
			} catch (BackEndException e) {
				ExceptionUtils.handleException(e, "Error while syncing schedules", () -> {return ServerVersion.getServerVersion(backEnd);});
			}
			if (syncedSchedules != null) {
				syncScript.append(String.join(";;", syncedSchedules)).append(";;\n");
			}
		}
	}

	@Override
	protected void checkAll(boolean checked) {
		jobCheckTreeViewer.setAllChecked(checked);
	}

	@Override
	protected void doCreateControls(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(UiTools.createZeroMarginGridLayout(1));

		jobCheckTreeViewer = new JobCheckTreeViewer(panel, true);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		jobCheckTreeViewer.setLayoutData(layoutData);
		jobCheckTreeViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateSelectAllButton();
			}
		});
	}

	/**
	 * Jobs of type NONE are left out, but their checked schedules are still included, so the
	 * preview matches what sync sends.
	 */
	@Override
	List getSelectedDvSyncObjects() {
		Set<Job> keySet = jobCheckTreeViewer.getCheckedForPreview().keySet();
		List jobs = new ArrayList();
		for(Job job : keySet){
			if(job.getDvSyncType() != DVSyncType.NONE){
				jobs.add(job);
			}
		}
		Collection<List<Schedule>> values = jobCheckTreeViewer.getCheckedForPreview().values();
		for(List<Schedule> list : values){
			jobs.addAll(list);
		}
		return jobs;
	}

	@Override
	protected void initialize(List objects) {
		if (objects != null) {
			jobCheckTreeViewer.setInput(objects);
		}
		checkAll(false);
	}
	
	/**
	 * Three-state select-all: all checked shows it selected, none checked shows it cleared, and
	 * anything in between shows it selected and grayed. For example, 2 of 5 items checked gives a
	 * grayed check.
	 */
	private void updateSelectAllButton(){
		boolean allChecked = jobCheckTreeViewer.getCheckedCount() == jobCheckTreeViewer.getElementCount();
		boolean noneChecked = jobCheckTreeViewer.getCheckedCount() == 0;
		
		if (allChecked || noneChecked) {
			selectAllBtn.setSelection(allChecked);
			selectAllBtn.setGrayed(false);
		} else {
			selectAllBtn.setSelection(true);
			selectAllBtn.setGrayed(true);
		}
	}
}
