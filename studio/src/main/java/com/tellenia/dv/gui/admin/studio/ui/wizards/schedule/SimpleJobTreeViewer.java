/*
 * Builds a searchable, sortable two-column tree of jobs and their schedules in which picking a row
 * toggles whether that job or schedule is chosen, each choice carrying a chaining condition. The
 * constructor lays out a search panel above the tree, then builds the viewer, then loads the
 * backend's jobs minus the given destination jobs as input. Choices live in one shared map that
 * the selection listener, the condition cell editor, the label and font providers, the comparator
 * and the search filter all read or write. Callers may then seed the map, hide one schedule,
 * expand jobs and register a listener that fires after each change.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;
import com.tellenia.dv.gui.admin.studio.ui.AutoDropComboBoxViewerCellEditor;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DVObservableListTreeContentProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeColumnViewerLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The SimpleJobTreeViewer is used to show a selectable list of jobs and their schedules in a tree structure where
 * selecting an entry toggles whether it is chosen.
 *
 */
public class SimpleJobTreeViewer extends Composite {

    private Text searchField;
    /**
     * One filter instance is kept so that updateFilter can tell by identity whether it is already
     * installed on the viewer.
     */
    private final SearchFilter searchFilter = new SearchFilter();

    /**
     * Chosen jobs and schedules mapped to their chaining condition. A key being present is what
     * marks a row as chosen, gives it a bold font and condition text, and allows its condition
     * cell to be edited. The getter hands out this same map, not a copy.
     */
    private Map<ModelObject, ScheduleDescription.ChainCondition> selectedJobsAndSchedules = new HashMap<>();
    private JobComparator treeComparator;
    private TreeViewer treeViewer;
    private IBackEnd backEnd;

    /**
     * Compared by identity in the viewer filter set up in createTree, so only this exact object is
     * hidden.
     */
    private ModelObject hiddenSchedule;

    /**
     * True while the condition combo is open; the selection listener checks it so that a selection
     * event during editing does not remove the entry being edited.
     */
    private final AtomicBoolean cellEditorActive = new AtomicBoolean(false);

    /**
     * May stay null; notifySelectionChanged checks for that before calling it.
     */
    private ISelectionListener changedListener;

    public SimpleJobTreeViewer(Composite parent, IBackEnd backEnd, List<Job> destJobs) {
        super(parent, SWT.NONE);
        this.backEnd = backEnd;

        // The grid has one column, so the search panel created first sits above the tree.
        // readInput must come after createTree because it sets the viewer input.
        setLayout(UiTools.createZeroMarginGridLayout(1));
        createTopPanel();
        createTree();
        readInput(destJobs);
    }

    /**
     * @return map of selected entities to their chaining conditions
     */
    public Map<ModelObject, ScheduleDescription.ChainCondition> getSelectedJobsAndSchedules() {
        return selectedJobsAndSchedules;
    }

    /**
     * Adds observer for selection change event.
     * @param changedListener observer
     */
    public void setSelectionChangedListener(ISelectionListener changedListener) {
        this.changedListener = changedListener;
    }

    protected void readInput(final List<Job> destJobs) {
        // Errors from the backend are caught by safeExecute and reported with the given message;
        // the last argument supplies the server version for that report.
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                // An observable list is used as input because the content provider's factory
                // returns an observable input list as its own child list.
                List<Job> input = new NonDisposableWritableList();
                input.addAll(backEnd.getJobService().getJobs());
                // Jobs already chosen as destinations are dropped, matched by their equals method,
                // so they are not offered in the tree.
                input.removeAll(destJobs);
                treeViewer.setInput(input);
            }
        }, "Unable to retrieve the list of jobs", () -> ServerVersion.getServerVersion(backEnd));
    }

    /**
     * Adds the Title and Condition columns with weights 5 and 1, so the title takes five sixths of
     * the width, and attaches the condition combo editor to the second column.
     */
    protected void createColumns(TreeColumnLayout treeColumnLayout) {
        Tree jobsTree = treeViewer.getTree();
        jobsTree.setLinesVisible(true);

        TreeViewerColumn column1 = new TreeViewerColumn(treeViewer, SWT.NONE);

        treeColumnLayout.setColumnData(column1.getColumn(), new ColumnWeightData(5));
        column1.getColumn().setAlignment(SWT.LEFT);
        column1.getColumn().setText("Title");
        column1.getColumn().setToolTipText("Title");
        // A header click sorts by index 0, matching the column indexes getStringValue understands.
        column1.getColumn().addSelectionListener(getSelectionAdapter(column1.getColumn(), 0));
        UiTools.setMinimumColumnWidth(column1.getColumn());

        TreeViewerColumn column2 = new TreeViewerColumn(treeViewer, SWT.NONE);
        treeColumnLayout.setColumnData(column2.getColumn(), new ColumnWeightData(1));
        column2.getColumn().setAlignment(SWT.LEFT);
        column2.getColumn().setText("Condition");
        column2.getColumn().setToolTipText("Chaining condition");
        column2.getColumn().addSelectionListener(getSelectionAdapter(column2.getColumn(), 1));

        // The overrides keep cellEditorActive true between activate and deactivate; it is set
        // before activation and cleared after deactivation, so the flag covers the whole editing
        // span.
        AutoDropComboBoxViewerCellEditor colNameCellEditor = new AutoDropComboBoxViewerCellEditor(jobsTree) {

            @Override
            public void activate() {
                cellEditorActive.set(true);
                super.activate();
            }

            @Override
            public void deactivate() {
                super.deactivate();
                cellEditorActive.set(false);
            }
        };
        colNameCellEditor.setContentProvider(new ArrayContentProvider());
        colNameCellEditor.setLabelProvider(new LabelProvider() {

            @Override
            public String getText(Object element) {
                return ((ScheduleDescription.ChainCondition) element).getDisplayName();
            }

        });
        // Offers every ChainCondition value, each shown by its display name.
        colNameCellEditor.setInput(ScheduleDescription.ChainCondition.values());

        EditingSupport es = new EditingSupport(treeViewer) {

            @Override
            protected void setValue(Object element, Object value) {
                if (element instanceof Schedule) {
                    selectedJobsAndSchedules.put((Schedule) element, (ScheduleDescription.ChainCondition) value);
                } else {
                    ((Map) selectedJobsAndSchedules).put((Job) element, (ScheduleDescription.ChainCondition) value);
                }

                treeViewer.refresh();
                notifySelectionChanged();

            }

            @Override
            protected Object getValue(Object element) {
                if (element instanceof Schedule) {
                    return selectedJobsAndSchedules.get((Schedule) element);
                } else {
                    return selectedJobsAndSchedules.get((Job) element);
                }
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return colNameCellEditor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return selectedJobsAndSchedules.containsKey(element);
            }
        };

        column2.setEditingSupport(es);
        UiTools.setMinimumColumnWidth(column2.getColumn());

    }

    /**
     * Builds a two-column row holding the search field and a button that clears it.
     */
    protected void createTopPanel() {
        Composite searchPanel = new Composite(this, SWT.NONE);
        searchPanel.setLayout(UiTools.createZeroMarginGridLayout(2));
        searchPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        searchField = new Text(searchPanel, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        UiTools.enableCtrlAfor(searchField);

        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        searchField.addModifyListener(new DelayedModifyListener() {

            @Override
            public void onModifyText(ModifyEvent e) {
                updateFilter(searchField.getText());
            }
        });
        searchField.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // The cancel icon in the search field reports a default selection with detail
                // ICON_CANCEL; that case removes the filter.
                if (e.detail == SWT.ICON_CANCEL) {
                    updateFilter("");
                }
            }
        });

        Button cleanBtn = new Button(searchPanel, SWT.NONE);
        cleanBtn.setImage(UiTools.getPNGImage("clean"));
        cleanBtn.setToolTipText("Clean filter");
        cleanBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clearing the text and also calling updateFilter directly removes the filter
                // without depending on the modify listener.
                searchField.setText("");
                updateFilter("");
            }
        });
    }

    /**
     * An empty phrase removes the search filter. Any other phrase updates the filter text first,
     * then refreshes if the filter is already installed or installs it, which makes the viewer
     * refilter. For example, typing "ab" then "abc" adds the filter once and only refreshes on the
     * second call.
     */
    protected void updateFilter(String searchPhrase) {
        if (!searchPhrase.isEmpty()) {
            searchFilter.setSearchText(searchPhrase);

            boolean hasFilter = false;
            for (ViewerFilter viewerFilter : treeViewer.getFilters()) {
                if (viewerFilter == searchFilter) {
                    hasFilter = true;
                }
            }
            if (hasFilter) {
                treeViewer.refresh();
            } else {
                treeViewer.addFilter(searchFilter);
            }
        } else {
            treeViewer.removeFilter(searchFilter);
        }

    }

    /**
     * Creates the tree with multi-selection and full-row selection, then installs the comparator,
     * the hidden-schedule filter, the toggle listener, the observable content provider, the label
     * providers and finally the columns.
     */
    private void createTree() {
        Composite jobPanel = new Composite(this, SWT.NONE);
        jobPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
        jobPanel.setLayout(treeColumnLayout);

        Tree jobsTree = new Tree(jobPanel, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

        jobsTree.setHeaderVisible(true);

        treeViewer = new TreeViewer(jobsTree);
        treeComparator = new JobComparator();
        treeViewer.setComparator(treeComparator);
        treeViewer.addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element == hiddenSchedule) {
                    return false;
                } else {
                    return true;
                }
            }
        });
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Only the first selected element is toggled, even when several rows are selected.
                // A newly chosen row starts with the SUCCESS condition; a chosen row is removed
                // unless the condition editor is active. The listener is notified in every
                // non-empty case, including when removal was skipped.
                if (!event.getSelection().isEmpty()) {
                    Object firstElement = ((IStructuredSelection) event.getSelection()).getFirstElement();
                    if (firstElement instanceof Schedule) {
                        Schedule schedule = (Schedule) firstElement;
                        if (selectedJobsAndSchedules.containsKey(schedule)) {
                            if (!cellEditorActive.get()) {
                                selectedJobsAndSchedules.remove(schedule);
                                treeViewer.refresh();
                            }
                        } else {
                            selectedJobsAndSchedules.put(schedule, ScheduleDescription.ChainCondition.SUCCESS);
                            treeViewer.refresh();
                        }
                        notifySelectionChanged();
                    } else {
                        // Anything that is not a Schedule is treated as a Job, since the input
                        // holds jobs whose children are schedules.
                        Job job = (Job) firstElement;

                        if (selectedJobsAndSchedules.containsKey(job)) {
                            if (!cellEditorActive.get()) {
                                selectedJobsAndSchedules.remove(job);
                                treeViewer.refresh();
                            }
                        } else {
                            ((Map) selectedJobsAndSchedules).put(job, ScheduleDescription.ChainCondition.SUCCESS);
                            treeViewer.refresh();
                        }
                        notifySelectionChanged();
                    }
                }
            }
        });

        IObservableFactory factory = new IObservableFactory() {

            @Override
            public IObservable createObservable(Object target) {
                if (target instanceof IObservableList) {
                    return (IObservable) target;
                } else {
                    if (target instanceof Job) {
                        return (IObservableList) ((Job) target).getSchedule();
                    } else
                        return null;
                }
            }
        };

        TreeStructureAdvisor advisor = new TreeStructureAdvisor() {};
        DVObservableListTreeContentProvider contentProvider = new DVObservableListTreeContentProvider(factory, advisor);

        treeViewer.setContentProvider(contentProvider);

        SimpleJobLabelProvider baseLabelProvider = new SimpleJobLabelProvider();

        TreeColumnViewerLabelProvider treeColumnViewerLabelProvider = new TreeColumnViewerLabelProvider(baseLabelProvider);
        // Chosen rows get a bold version of the system font's face, looked up in a registry
        // private to this provider; other rows return null and keep the tree's default font.
        treeColumnViewerLabelProvider.setProviders(new IFontProvider() {

            FontRegistry registry = new FontRegistry();

            @Override
            public Font getFont(Object element) {
                if (selectedJobsAndSchedules.containsKey(element)) {
                    return registry.getBold(Display.getCurrent().getSystemFont().getFontData()[0].getName());
                }
                return null;
            }
        });

        // Columns are created before the label provider is set, so the table-style provider has
        // both columns to render.
        createColumns(treeColumnLayout);
        treeViewer.setLabelProvider(treeColumnViewerLabelProvider);
        ExtendedToolTipSupport.enableFor(treeViewer);
        UiTools.disableDoubleClickExpandCollapse(treeViewer);
    }

    /**
     * Calls the registered listener if one was set; changes made through
     * setSelectedJobsAndSchedules do not come through here.
     */
    private void notifySelectionChanged() {
        if (changedListener != null) {
            changedListener.onSelectionChanged();
        }
    }

    private SelectionAdapter getSelectionAdapter(final TreeColumn column,
            final int index) {
        SelectionAdapter selectionAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                treeComparator.setColumn(index);
                int dir = treeComparator.getDirection();
                treeViewer.getTree().setSortDirection(dir);
                treeViewer.getTree().setSortColumn(column);
                treeViewer.refresh();
                if (treeViewer.getTree().getItemCount() > 0) {
                    treeViewer.getTree().setTopItem(treeViewer.getTree().getItem(0));
                }
            }
        };
        return selectionAdapter;
    }

    /**
     * Text used for sorting and searching, not for display. For a Job, column 0 is its description
     * and column 1 its condition name when chosen; for a Schedule, only column 1 has text, its
     * description. Any other column or element type yields an empty string, e.g. column -1 before
     * the first header click.
     */
    protected String getStringValue(Object jobObject, int column) {
        if (jobObject instanceof Job) {
            Job job = (Job) jobObject;
            switch (column) {
            case 0:
                return job.getDescription();
            case 1:
                if (selectedJobsAndSchedules.containsKey(job)) {
                    return selectedJobsAndSchedules.get(job).getDisplayName();
                } else {
                    return "";
                }
            default:
                return "";
            }
        }
        if (jobObject instanceof Schedule) {
            Schedule schedule = (Schedule) jobObject;
            switch (column) {
            case 1:
                return schedule.getDescription().toString();
            default:
                return "";
            }
        }
        return "";
    }

    /**
     * Sorts siblings by the string of the chosen column, then by column 0 and column 1 as
     * ascending tie-breakers, and finally by the default viewer comparison. Before any header
     * click propertyIndex is -1, so every primary comparison is 0 and the order comes from the
     * tie-breakers.
     */
    private class JobComparator extends ViewerComparator {
        /**
         * Direction flips between 1 (descending) and 0 (ascending) through 1 - direction.
         */
        private static final int DESCENDING = 1;
        private int direction = DESCENDING;
        private int propertyIndex;

        public JobComparator() {
            propertyIndex = -1;
            direction = DESCENDING;
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Example with column 0 descending: for jobs Alpha and Beta compareToIgnoreCase gives
            // a negative number, negation makes it positive, so Beta comes first. Schedules all
            // have empty text in column 0, so they fall through to comparing their descriptions in
            // column 1.
            int rc = getStringValue(e1, propertyIndex).compareToIgnoreCase(getStringValue(e2, propertyIndex));
            if (direction == DESCENDING) {
                rc = -rc;
            }
            if (rc == 0) {
                rc = getStringValue(e1, 0).compareToIgnoreCase(getStringValue(e2, 0));
            }
            if (rc == 0) {
                rc = getStringValue(e1, 1).compareToIgnoreCase(getStringValue(e2, 1));
            }

            if (rc == 0) {
                rc = super.compare(viewer, e1, e2);
            }
            return rc;
        }

        public int getDirection() {
            // Maps the internal value to SWT.DOWN for 1 and SWT.UP for 0, for the tree's sort
            // indicator.
            return direction == DESCENDING ? SWT.DOWN : SWT.UP;
        }

        public void setColumn(int column) {
            if (column == this.propertyIndex) {
                // Same column as last sort; toggle the direction
                direction = 1 - direction;
            } else {
                // New column; start with a descending sort
                this.propertyIndex = column;
                direction = DESCENDING;
            }
        }

    }

    /**
     * Keeps every schedule row, and keeps a job when its own text or any of its schedules' text
     * contains the search string ignoring case. A job whose only match is one schedule stays
     * visible with all its schedules.
     */
    private class SearchFilter extends ViewerFilter {

        private String searchString;

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (element instanceof Schedule) {
                return true;
            }

            if (itemMaches(element)) {
                return true;
            }

            if (element instanceof Job) {
                Job job = (Job) element;
                List<Schedule> schedules = job.getSchedule();
                for (Object schedule : schedules) {
                    if (itemMaches(schedule)) {
                        return true;
                    }
                }

            }

            return false;
        }

        public void setSearchText(String s) {
            // Lowered once here, so itemMaches only has to lower the item text.
            searchString = s.toLowerCase();
        }

        private boolean itemMaches(Object element) {
            // Checks columns 0 and 1 of getStringValue, so a chosen job also matches on its
            // condition name.
            for (int i = 0; i < 2; i++) {
                if (getStringValue(element, i) != null
                        && getStringValue(element, i).toLowerCase().contains(searchString)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Sets initially selected items.
     * @param dependentJobsAndSchedules jobs and schedules which must likely be checked.
     */
    public void setSelectedJobsAndSchedules(Map<ModelObject, ScheduleDescription.ChainCondition> dependentJobsAndSchedules) {
        // Merges the given entries into the current choices, replacing conditions of keys already
        // present; null is ignored. The listener is not notified.
        if (dependentJobsAndSchedules != null) {
            selectedJobsAndSchedules.putAll(dependentJobsAndSchedules);
            treeViewer.refresh();
        }

    }

    /**
     * @param schedule schedule which must likely be auto skipped
     */
    public void setSkippedSchedule(ModelObject schedule) {
        // A null argument leaves any previously hidden schedule hidden.
        if (schedule != null) {
            this.hiddenSchedule = schedule;
            treeViewer.refresh();
        }

    }

    /**
     * Supplies display text and icons per column; the font provider in createTree wraps it to bold
     * the chosen rows.
     */
    public class SimpleJobLabelProvider extends LabelProvider implements ITableLabelProvider {

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            // Jobs get an icon by type, matched ignoring case, with the replication icon for any
            // other type; chosen schedules get the after icon and unchosen schedules none. Column
            // 1 has no images.
            if (columnIndex == 0) {
                if (element instanceof Job) {
                    String type = ((Job) element).getType();
                    if (type.equalsIgnoreCase("Repl"))
                        return UiTools.getPNGImage("jobrepl");
                    if (type.equalsIgnoreCase("Stat"))
                        return UiTools.getPNGImage("jobstat");
                    if (type.equalsIgnoreCase("cleanup"))
                        return UiTools.getPNGImage("jobcleanup");
                    if (type.equalsIgnoreCase("sql"))
                        return UiTools.getPNGImage("jobsql");
                    return UiTools.getPNGImage("jobrepl");
                } else {

                    if (selectedJobsAndSchedules.containsKey(element)) {
                        return UiTools.getPNGImage("after");
                    }

                }

            }
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            // Column 0 shows the job or schedule description and column 1 the chosen row's
            // condition name; an unchosen row gets null in column 1.
            switch (columnIndex) {
            case 0:
                if (element instanceof Job) {
                    return ((Job) element).getDescription();
                } else {
                    if (element instanceof Schedule) {
                        return ((Schedule) element).getDescription().toString();
                    }
                }
            case 1:
                if (selectedJobsAndSchedules.containsKey(element)) {
                    return selectedJobsAndSchedules.get(element).getDisplayName();
                }

            default:
                return null;
            }
        }
    }

    /**
     * Sets the jobs to be expanded.
     * @param jobsList the jobs to expand
     */
    public void setExpandedJobs(List<Job> jobsList) {
        // The given jobs are matched against the tree's elements, so they must be jobs from the
        // current input to be expanded.
        treeViewer.setExpandedElements(jobsList.toArray());
    }

    /**
     * The interface ISelectionListener listens for selection change event.
     *
     */
    public interface ISelectionListener {

        /**
         * Called when selection was changed.
         */
        void onSelectionChanged();
    }

}
