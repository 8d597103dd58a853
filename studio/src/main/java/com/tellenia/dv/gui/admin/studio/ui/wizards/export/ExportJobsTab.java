/*
 * Lets the user pick jobs and their schedules for export in a checkbox tree, and choose whether to
 * export notifications and queue handlers. fetchInput loads the jobs on the UI thread into
 * inputJobs, initInput hands them to the tree, and every check click updates a map from each
 * checked job to its checked schedules. export copies that map on the UI thread and passes it to
 * the back end's export service along with the job-level notification flags. Global notifications
 * and queue handlers are written by their own methods, each gated by a flag that mirrors a
 * checkbox. Optimization jobs whose optimization is not in the list given to
 * setExportedOptimizations are drawn gray and cannot stay checked.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.OptimizationJob;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.JobTreeViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ExportJobsTab extends AbstractExportTab implements DataFetch {

    private static Logger logger = LogManager.getLogger(ExportOptionsTab.class);

    /**
     * Set only by fetchInput, which leaves it unchanged when the back end call fails, so it is
     * null until a fetch succeeds.
     */
    private List<Job> inputJobs;

    private JobCheckTreeViewer jobCheckTreeViewer;

    /**
     * Kept as one final list that is cleared and refilled, so canExportJob always reads the latest
     * optimizations the wizard passed in.
     */
    private final List<Optimization> opts = new ArrayList<>();

    /**
     * Each flag mirrors one checkbox below and starts true to match the box's initial selection;
     * the export methods read only the flags, never the widgets.
     */
    private boolean exportJobEmailNotifications = true;
    private boolean exportGlobalEmailNotifications = true;

    private boolean exportJobSlackNotifications = true;
    private boolean exportGlobalSlackNotifications = true;

    private boolean exportQueueHandlers = true;

    private Button exportJobEmailNotificationsButton;
    private Button exportGlobalEmailNotificationsButton;
    private Button exportJobSlackNotificationsButton;
    private Button exportGlobalSlackNotificationsButton;
    private Button exportQueueHandlersButton;

    public ExportJobsTab() {
        super("Jobs");
    }

    @Override
    public void export(StringBuilder builder, String separator)
            throws BackEndException {
        // The map is filled inside syncExec because the tree's state may only be read on the UI
        // thread; the copy is shallow, so the schedule lists are shared with the tree's map.
        final Map<Job, List<Schedule>> checkedJobs = new HashMap<>();
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {

                checkedJobs.putAll(jobCheckTreeViewer
                        .getChecked());

            }
        });
        // Job-specific Email and Slack flags travel with the job export; the global counterparts
        // are handled by the separate methods below.
        backEnd.getExportService().exportJobs(builder, checkedJobs, separator, exportJobEmailNotifications, exportJobSlackNotifications);
    }

    public void exportGlobalJobEmailNotifications(StringBuilder builder, String separator) throws BackEndException {
        // Does nothing when the box is cleared, leaving the builder untouched.
        if (exportGlobalEmailNotifications)
            backEnd.getExportService().exportGlobalJobEmailNotifications(builder, separator);
    }

    public void exportGlobalJobSlackNotifications(StringBuilder builder, String separator) throws BackEndException {
        if (exportGlobalSlackNotifications)
            backEnd.getExportService().exportGlobalJobSlackNotifications(builder, separator);
    }

    public void exportQueueHandlers(StringBuilder builder, String separator) throws BackEndException {
        if (exportQueueHandlers)
            backEnd.getExportService().exportQueueHandlers(builder, separator);
    }

    /**
     * Before the controls exist only the list is stored; once they do, refresh drops checks from
     * jobs that are now excluded and the select-all state is recomputed.
     */
    public void setExportedOptimizations(List<Optimization> opts) {
        this.opts.clear();
        this.opts.addAll(opts);
        if (jobCheckTreeViewer != null) {
            jobCheckTreeViewer.refresh();
            updateSelectAllButton();
        }
    }

    @Override
    protected void checkAll(boolean checked) {
        // Checking everything also checks grayed jobs, so the following refresh is what removes
        // them again from both the tree and the map.
        jobCheckTreeViewer.setAllChecked(checked);
        jobCheckTreeViewer.refresh();
        updateSelectAllButton();
    }

    @Override
    protected void doCreateControls(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(UiTools.createZeroMarginGridLayout(1));
        jobCheckTreeViewer = new JobCheckTreeViewer(panel);
        jobCheckTreeViewer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                | GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL));
        // The input is set before the listener below is added, so loading the tree does not
        // trigger select-all updates.
        initInput();
        // This listener is registered after the viewer's own one in createJFaceViewer, so by the
        // time it counts, the map has already been updated for the click.
        jobCheckTreeViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                updateSelectAllButton();
            }
        });

        CLabel grayedJobsNotification = new CLabel(panel, SWT.NONE);
        grayedJobsNotification.setText("Grayed jobs can not be selected, because corresponding optimizations are not exported");
        grayedJobsNotification.setImage(UiTools.getPNGImage("warning"));
        grayedJobsNotification.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite otherOptionsPanel = new Composite(panel, SWT.NONE);
        // Three columns give two rows of global and job-specific Email/Slack boxes with an empty
        // spacer label in the middle, and the queue handler box wraps to a third row.
        otherOptionsPanel.setLayout(new GridLayout(3, false));

        exportGlobalEmailNotificationsButton = new Button(otherOptionsPanel, SWT.CHECK);
        exportGlobalEmailNotificationsButton.setText("Export global Email notifications");
        exportGlobalEmailNotificationsButton.setSelection(true);
        exportGlobalEmailNotificationsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportGlobalEmailNotifications = exportGlobalEmailNotificationsButton.getSelection();
            }
        });
        new Label(otherOptionsPanel, SWT.NONE).setText("   ");

        exportGlobalSlackNotificationsButton = new Button(otherOptionsPanel, SWT.CHECK);
        exportGlobalSlackNotificationsButton.setText("Export global Slack notifications");
        exportGlobalSlackNotificationsButton.setSelection(true);
        exportGlobalSlackNotificationsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportGlobalSlackNotifications = exportGlobalSlackNotificationsButton.getSelection();
            }
        });

        exportJobEmailNotificationsButton = new Button(otherOptionsPanel, SWT.CHECK);
        exportJobEmailNotificationsButton.setText("Export job-specific Email notifications");
        exportJobEmailNotificationsButton.setSelection(true);
        exportJobEmailNotificationsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportJobEmailNotifications = exportJobEmailNotificationsButton.getSelection();
            }
        });
        new Label(otherOptionsPanel, SWT.NONE).setText("   ");

        exportJobSlackNotificationsButton = new Button(otherOptionsPanel, SWT.CHECK);
        exportJobSlackNotificationsButton.setText("Export job-specific Slack notifications");
        exportJobSlackNotificationsButton.setSelection(true);
        exportJobSlackNotificationsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportJobSlackNotifications = exportJobSlackNotificationsButton.getSelection();
            }
        });

        exportQueueHandlersButton = new Button(otherOptionsPanel, SWT.CHECK);
        exportQueueHandlersButton.setText("Export Queue handlers");
        exportQueueHandlersButton.setSelection(true);
        exportQueueHandlersButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportQueueHandlers = exportQueueHandlersButton.getSelection();
            }
        });
    }

    protected void initInput() {
        // inputJobs may still be null here if fetchInput has not run or failed; the call runs
        // through UiTools.safeExecute with an error message and a supplier of the server version.
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                jobCheckTreeViewer.setInput(inputJobs);
            }
        }, "Unable to retrieve the list of jobs",
                () -> ServerVersion.getServerVersion(backEnd));
    }

    @Override
    protected void uncheckAdditionalElements() {
        // SWT does not fire selection events when setSelection is called in code, so each flag is
        // cleared by hand to stay in step with its box.
        exportGlobalEmailNotificationsButton.setSelection(false);
        exportGlobalEmailNotifications = false;
        exportJobEmailNotificationsButton.setSelection(false);
        exportJobEmailNotifications = false;

        exportGlobalSlackNotificationsButton.setSelection(false);
        exportGlobalSlackNotifications = false;
        exportJobSlackNotificationsButton.setSelection(false);
        exportJobSlackNotifications = false;

        exportQueueHandlersButton.setSelection(false);
        exportQueueHandlers = false;
    }

    /**
     * Only optimization jobs are restricted, and only by whether their optimization is contained
     * in opts; every other job can always be exported.
     */
    private boolean canExportJob(Job job) {
        if (job instanceof OptimizationJob) {
            return this.opts.contains(((OptimizationJob) job).getOptimization());
        }
        return true;
    }

    /**
     * Drives a tri-state select-all box: all items checked gives checked, none gives unchecked,
     * anything else gives checked and grayed. For example, two jobs with three schedules each make
     * eight tree items; checking one job with its three schedules counts four, so the box shows
     * grayed.
     */
    private void updateSelectAllButton() {
        boolean allChecked = jobCheckTreeViewer.getCheckedCount() == jobCheckTreeViewer.getElementCount();
        boolean noneChecked = jobCheckTreeViewer.getCheckedCount() == 0;
        if (allChecked || noneChecked) {
            selectAllBtn.setSelection(allChecked);
            selectAllBtn.setGrayed(false);
        }
        else {
            selectAllBtn.setSelection(true);
            selectAllBtn.setGrayed(true);
        }
    }

    /**
     * Wraps the job tree in a checkbox tree and keeps checkedElements, mapping each checked job to
     * the schedules checked under it, as the source of truth that refresh re-applies to the
     * widget.
     */
    private class JobCheckTreeViewer extends JobTreeViewer {

        private CheckboxTreeViewer checkboxTreeViewer;

        /**
         * Each value is a fresh ArrayList, never a job's own schedule list, so adding or removing
         * schedules here leaves the job unchanged.
         */
        private Map<Job, List<Schedule>> checkedElements = new HashMap<>();

        public JobCheckTreeViewer(Composite parent) {
            super(parent, backEnd, 20);
        }

        public void addCheckStateListener(ICheckStateListener listener) {
            checkboxTreeViewer.addCheckStateListener(listener);
        }

        public Map<Job, List<Schedule>> getChecked() {
            return checkedElements;
        }

        /**
         * Counts each job key once plus each listed schedule, so a job kept with an empty list
         * still counts as one checked item.
         */
        public int getCheckedCount() {
            int count = 0;
            for (Map.Entry<Job, List<Schedule>> entry : checkedElements.entrySet()) {
                count++;
                List<Schedule> schedules = entry.getValue();
                if (schedules != null) {
                    count += schedules.size();
                }
            }
            return count;
        }

        /**
         * Counts the tree's items at every level, which includes grayed jobs and schedules, and
         * relies on children having been created by expandAll.
         */
        public int getElementCount() {
            return countTreeItems(checkboxTreeViewer.getTree().getItems());
        }

        public void refresh() {
            // Checks are cleared from jobs that can no longer be exported before the viewer
            // refresh, because that refresh re-checks everything still in the map.
            for (Object object : checkboxTreeViewer.getCheckedElements()) {
                if (object instanceof Job && !canExportJob((Job) object)) {
                    checkboxTreeViewer.setSubtreeChecked(object, false);
                    checkedElements.remove(object);
                }
            }
            checkboxTreeViewer.refresh();
        }

        public void setAllChecked(boolean checked) {
            checkboxTreeViewer.setAllChecked(checked);
            if (checked) {
                // Assumes the input is the job list that setInput received.
                @SuppressWarnings("unchecked")
                List<Job> jobs = (List<Job>) checkboxTreeViewer.getInput();
                for (Job job : jobs) {
                    // Every schedule of every job is copied in, including jobs that may be grayed;
                    // callers refresh afterwards to drop those.
                    checkedElements.put(job, new ArrayList<>(job.getSchedule()));
                }
            } else {
                checkedElements.clear();
            }
        }

        @Override
        protected void createTree() {
            super.createTree();

            // Replaces the content provider set by the parent class: the input list gives the
            // top-level jobs and each job's schedules are its only children.
            checkboxTreeViewer
                    .setContentProvider(new ITreeContentProvider() {

                        @Override
                        public void inputChanged(Viewer viewer,
                                Object oldInput, Object newInput) {

                        }

                        @Override
                        public void dispose() {

                        }

                        @Override
                        public boolean hasChildren(Object element) {
                            if (element instanceof Job) {
                                return !((Job) element).getSchedule().isEmpty();
                            }
                            return false;
                        }

                        @Override
                        public Object getParent(Object element) {
                            // No parent links are supplied; the tree's own parent-to-child walk
                            // does not need them here.
                            return null;
                        }

                        @Override
                        public Object[] getElements(Object inputElement) {
                            if (inputElement instanceof List) {
                                return ((List<?>) inputElement).toArray();
                            }
                            return null;
                        }

                        @Override
                        public Object[] getChildren(Object parentElement) {
                            if (parentElement instanceof Job) {
                                return ((Job) parentElement).getSchedule()
                                        .toArray();
                            }
                            return null;
                        }
                    });

        };

        @Override
        protected TreeViewer createJFaceViewer(Composite parent) {
            // SWT.CHECK is what gives every tree item a checkbox; the viewer below wraps this
            // tree.
            Tree jobsTree = new Tree(parent, SWT.CHECK | SWT.BORDER
                | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
            jobsTree.setHeaderVisible(true);
            checkboxTreeViewer = new GrayableCheckboxTreeViewer(jobsTree) {
                @Override
                public void refresh() {
                    // After a plain refresh the widget checks are rebuilt from the map. The null
                    // test covers the time before JobCheckTreeViewer's field initializers have
                    // run, since those run after its super constructor.
                    super.refresh();
                    if (checkedElements != null) {
                        // Redraw is turned off while everything is expanded, so that schedule
                        // items exist to be checked, and while expansion is then set from the
                        // inherited expandedElements, avoiding visible flicker.
                        treeViewer.getTree().setRedraw(false);
                        checkboxTreeViewer.expandAll();
                        for (Map.Entry<Job, List<Schedule>> entry : checkedElements.entrySet()) {
                            checkboxTreeViewer.setChecked(entry.getKey(), true);
                            List<Schedule> schedules = entry.getValue();
                            if (schedules != null) {
                                schedules.forEach(s -> checkboxTreeViewer.setChecked(s, true));
                            }
                        }
                        treeViewer.setExpandedElements(expandedElements.toArray());
                        treeViewer.getTree().setRedraw(true);
                    }
                }
            };
            checkboxTreeViewer.addCheckStateListener(new ICheckStateListener() {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event) {

                    boolean checked = event.getChecked();
                    if (event.getElement() instanceof Job) {
                        Job job = (Job) event.getElement();
                        // A job click checks or clears the whole subtree; clicking a grayed job
                        // resolves to false, so it is immediately unchecked again.
                        checkboxTreeViewer.setSubtreeChecked(job, checked && canExportJob(job));
                        if (checked && canExportJob(job)) {
                            checkedElements.put(job, new ArrayList<>(job.getSchedule()));
                        } else {
                            checkedElements.remove(job);
                        }
                    }
                    else if (event.getElement() instanceof Schedule) {
                        Schedule schedule = (Schedule) event.getElement();
                        // Checking a schedule also checks its job, so a job is checked whenever
                        // any of its schedules is.
                        if (checked && canExportJob(schedule.getJob())) {
                            checkboxTreeViewer.setChecked(schedule.getJob(), true);
                            checkboxTreeViewer.setChecked(schedule, true);
                            if (checkedElements.containsKey(schedule.getJob())) {
                                List<Schedule> schedules = checkedElements.get(schedule.getJob());
                                // Guards against adding the same schedule twice when it is checked
                                // again.
                                if (!schedules.contains(schedule))
                                    schedules.add(schedule);
                            } else {
                                // Arrays.asList is fixed-size, so it is wrapped in an ArrayList to
                                // let later checks add and remove schedules.
                                checkedElements.put(schedule.getJob(), new ArrayList<>(Arrays.asList(schedule)));
                            }
                        } else {
                            // Unchecking a schedule leaves its job in the map, even if the list
                            // becomes empty, so the job itself stays selected.
                            List<Schedule> schedules = checkedElements.get(schedule.getJob());
                            if (schedules != null) {
                                schedules.remove(schedule);
                            }
                        }
                    }
                }
            });
            return checkboxTreeViewer;
        }


        @Override
        public void setInput(List<Job> input) {
            super.setInput(input);
            // Expanding after the input is set creates every schedule item, which getElementCount
            // and setChecked on schedules need.
            checkboxTreeViewer.expandAll();
        }

        /**
         * Recursive depth-first count: a job with three schedules contributes 1 + 3 = 4.
         */
        private int countTreeItems(TreeItem[] treeItems) {
            int count = 0;
            for (TreeItem treeItem : treeItems) {
                count++;
                count += countTreeItems(treeItem.getItems());
            }
            return count;
        }

        /**
         * Any table label provider the parent class installs is wrapped so that cells of excluded
         * jobs can be drawn gray; other providers pass through unchanged.
         */
        private class GrayableCheckboxTreeViewer extends CheckboxTreeViewer {

            public GrayableCheckboxTreeViewer(Tree tree) {
                super(tree);
            }

            @Override
            public void setLabelProvider(IBaseLabelProvider labelProvider) {
                if (labelProvider instanceof ITableLabelProvider) {
                    super.setLabelProvider(new JobCellLableProvider((ITableLabelProvider) labelProvider));
                }
                else {
                    super.setLabelProvider(labelProvider);
                }
            }
        }

        /**
         * Takes image and text per column from the wrapped provider and only changes the
         * foreground color to show whether the row can be exported.
         */
        private class JobCellLableProvider extends CellLabelProvider {

            private ITableLabelProvider delegate;

            public JobCellLableProvider(ITableLabelProvider delegate) {
                this.delegate = delegate;
            }

            @Override
            public void update(ViewerCell cell) {
                cell.setImage(delegate.getColumnImage(cell.getElement(), cell.getColumnIndex()));
                cell.setText(delegate.getColumnText(cell.getElement(), cell.getColumnIndex()));
                if (isEnabled(cell.getElement())) {
                    // Display.getCurrent() is used, so this only works when called on the UI
                    // thread, which is where label updates run.
                    cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
                }
                else {
                    cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
                }
            }

            private boolean isEnabled(Object element) {
                if (element instanceof Job) {
                    return canExportJob((Job) element);
                }
                if (element instanceof Schedule) {
                    // A schedule takes the state of its job, so schedules of an excluded
                    // optimization job are grayed too.
                    return canExportJob(((Schedule) element).getJob());
                }
                return true;
            }
        }
    }

    @Override
    protected void checkAllUsed(boolean checked) {
    }

    @Override
    public void fetchInput() {
        // The fetch runs inside syncExec, on the UI thread; a failure is only logged and leaves
        // the previous job list in place.
        Display.getDefault().syncExec(() -> {
            try {
                inputJobs = backEnd.getJobService().getJobs();
            } catch (BackEndException e) {
                logger.error("Exception happened while retrieving the jobs", e);
            }
        });
    }

    @Override
    public void refreshTabView() {
        // Re-sets the input from the last fetch, then refresh prunes checks on jobs that are no
        // longer exportable and re-applies the remaining ones from the map.
        initInput();
        jobCheckTreeViewer.refresh();
    }
}
