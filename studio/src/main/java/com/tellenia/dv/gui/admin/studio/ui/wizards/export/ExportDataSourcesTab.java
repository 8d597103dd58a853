/*
 * Builds the "Data Sources" export tab: a checkable two-level tree of data sources and their
 * functions, with filters by translator, failure state and search text, and exports what is
 * checked. fetchInput fills inputDataSources from the schema service, and createControl must run
 * after it because it builds the translator combo and the tree input from that map. Each check
 * change cascades through the tree and is then copied into checkedElements. Because filtering
 * rebuilds tree items, the overridden refresh reapplies those checks. export sends the checked
 * data source names and function full names to the export service.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ExportDataSourcesTab extends AbstractExportTab implements DataFetch {
    private static Logger logger = LogManager.getLogger(ExportDataSourcesTab.class);

    /**
     * Keyed by data source (schema) name; this is the source of the tree input and of the
     * translator list, and it is used to find a function's parent row by its schema name.
     */
    private Map<String, ExportDataSource> /*ds title*/ inputDataSources = new HashMap<>();
    /**
     * Maps a schema name to its checked functions; an empty set means the data source itself is
     * checked with no function checked. Entries outlive filtering, so hidden data sources keep
     * their selection.
     */
    private Map<String, Set<Table>> /*schema name*/ checkedElements = new HashMap<>();

    /**
     * Kept in step with the tree listener so refresh can restore the user's expansion after it has
     * called expandAll.
     */
    private List<Object> expandedElements = new ArrayList<>();

    private CheckboxTreeViewer treeViewer;
    private DataSourceComparator comparator = new DataSourceComparator();

    private Text searchField;
    private Combo translatorsCombo;
    private Button allFailureStateFilterButton;
    private Button failedStateFilterButton;
    private Button notFailedStateFilterButton;
    private Button modularConnectorsButton;

    /**
     * Mirrors the modular connectors checkbox; exportConnectors() reads it and
     * uncheckAdditionalElements clears it.
     */
    private boolean exportConnectors = false;
    /**
     * Passed to the export service; it starts true because createControl checks everything,
     * follows the select-all button, and is cleared by uncheckAdditionalElements.
     */
    private boolean areAllSelected = true;


    /****************************************************
	 *                Constructor and UI
	 ****************************************************/

    public ExportDataSourcesTab() {
        super("Data Sources");
    }

    @Override
    public void export(StringBuilder builder, String separator) throws BackEndException, IOException {
        // Case-insensitive set, so full names differing only in case, such as "ds.F" and "DS.f",
        // are sent once.
        Set<String> checkedFuncs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        checkedElements.values().stream()
            .flatMap(Collection::stream)
            .map(Table::getFullName)
            .forEach(checkedFuncs::add);

        // Data source names come from the map keys, so a data source that is checked but has no
        // checked functions is still exported; validation is requested unless noValidation is set.
        backEnd.getExportService().exportDataSources(builder, new ArrayList<>(checkedElements.keySet()), checkedFuncs, separator, !noValidation, areAllSelected);
    }

    @Override
    protected void checkAll(boolean checked) {
        // Only data sources are roots, so setting each subtree also checks or unchecks every
        // function row under it.
        for (ExportDataSource ds : this.inputDataSources.values()) {
            treeViewer.setSubtreeChecked(ds, checked);
        }
        // Collect runs first because the select-all state and export both read what the viewer now
        // holds.
        collectCheckedElements();
        updateSelectAllButton();
    }

    @Override
    protected void doCreateControls(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Filtering re-creates tree items, which loses their check state, so this refresh puts the
        // checks back from checkedElements. expandAll creates the function rows so setChecked can
        // find them, and the saved expansion is restored afterwards. Redraw is switched off around
        // these steps.
        treeViewer = new CheckboxTreeViewer(composite, SWT.BORDER | SWT.FULL_SELECTION) {
            @Override
            public void refresh() {
                super.refresh();
                if (checkedElements == null) return;
                treeViewer.getTree().setRedraw(false);

                treeViewer.expandAll();
                for (Map.Entry<String, Set<Table>> entry : checkedElements.entrySet()) {
                    ExportDataSource ds = inputDataSources.get(entry.getKey());
                    treeViewer.setChecked(ds, true);

                    Set<Table> funcs = entry.getValue();
                    if (funcs != null) {
                        funcs.forEach(s -> treeViewer.setChecked(s, true));
                    }
                }
                treeViewer.setExpandedElements(expandedElements.toArray());
                treeViewer.getTree().setRedraw(true);
            }
        };
        final Tree tree = treeViewer.getTree();
        tree.setLinesVisible(true);
        tree.setHeaderVisible(true);

        treeViewer.addTreeListener(new ITreeViewerListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                // Expansions are recorded here and replayed at the end of refresh.
                expandedElements.add(event.getElement());
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                expandedElements.remove(event.getElement());
            }
        });

        TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
        composite.setLayout(treeColumnLayout);

        TreeViewerColumn col = new TreeViewerColumn(treeViewer, SWT.NONE);
        treeColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(2));
        col.getColumn().setText("Title");
        col.getColumn().setToolTipText("Title");
        col.getColumn().setResizable(true);

        col.getColumn().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A header click sets the sort arrow from the comparator's current direction and
                // re-sorts the rows through refresh.
                int dir = comparator.getDirection();
                treeViewer.getTree().setSortDirection(dir);
                treeViewer.getTree().setSortColumn(col.getColumn());
                treeViewer.refresh();
            }
        });

        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Data sources show their name and functions show their own name; any other
                // element has no text or image.
                if (element instanceof ExportDataSource) {
                    return ((ExportDataSource) element).name;
                } else if (element instanceof Table) {
                    return ((Table) element).getName();
                } else {
                    return null;
                }
            }

            @Override
            public Image getImage(Object element) {
                if (element instanceof ExportDataSource) {
                    return UiTools.getPNGImage("catalog");
                } else if (element instanceof Table) {
                    return UiTools.getPNGImage("storedfunction");
                } else {
                    return null;
                }
            }
        });

        UiTools.setMinimumColumnWidth(col.getColumn());

        // Rows are sorted by title, ignoring case, at both levels.
        treeViewer.setComparator(comparator);
        treeViewer.setContentProvider(new DataSourceContentProvider());
        treeViewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // The cascade runs first so that collectCheckedElements and the select-all state
                // see the final check marks.
                updateCheckedWidgets(event);
                collectCheckedElements();
                updateSelectAllButton();
            }
        });
        ColumnViewerToolTipSupport.enableFor(treeViewer);
        treeViewer.setFilters(new ViewerFilter[] { new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // Runs for every element on each refresh; see isFiltered.
                return isFiltered(element);
            }
        } });
        initInput();
    }

    @Override
    public Composite createControl(Composite parent) {
        // Lays out top to bottom: select-all, filters, search, tree, then the connector and
        // validation options. Once the tree exists, it fills the translator combo and checks
        // everything.
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());

        selectAllBtn = new Button(container, SWT.CHECK);
        selectAllBtn.setText(getSelectAllTitle());
        selectAllBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A user click settles any mixed state, so the gray look is dropped before
                // everything is checked or unchecked.
                selectAllBtn.setGrayed(false);
                checkAll(selectAllBtn.getSelection());
                areAllSelected = selectAllBtn.getSelection();
            }
        });

        createFiltersGroup(container);
        createSearchField(container);

        Composite pagePanel = new Composite(container, SWT.NONE);
        pagePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        pagePanel.setLayout(new FillLayout());
        doCreateControls(pagePanel);

        createModularConnectorsButton(container);
        createNoValidationButton(container, "Do not validate datasources on import");

        // Relies on inputDataSources already being filled by fetchInput; with an empty map the
        // combo holds only the empty entry.
        initTranslatorsCombo();
        selectAllBtn.setSelection(true);
        checkAll(true);
        return container;
    }

    private void createFiltersGroup(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Eight columns, one for each widget added below: four labels, the combo and three radio
        // buttons.
        composite.setLayout(UiTools.createZeroMarginGridLayout(8));

        Label label = new Label(composite, SWT.NONE);
        label.setText("Translator: ");

        translatorsCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        data.widthHint = 120;
        translatorsCombo.setLayoutData(data);
        // Picking an item in the read-only combo fires Modify, which re-runs the filter.
        translatorsCombo.addListener(SWT.Modify, e -> treeViewer.refresh());

        label = new Label(composite, SWT.NONE);
        label.setText("  Failure state:  ");

        allFailureStateFilterButton = new Button(composite, SWT.RADIO);
        allFailureStateFilterButton.setText("All");
        allFailureStateFilterButton.setSelection(true);
        allFailureStateFilterButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // All three radios are set explicitly, so exactly one is selected before the
                // filter runs again.
                updateFailureButtonsState(true,false, false);
                treeViewer.refresh();
            }
        });

        label = new Label(composite, SWT.NONE);
        label.setText("  ");

        failedStateFilterButton = new Button(composite, SWT.RADIO);
        failedStateFilterButton.setText("Failed");
        failedStateFilterButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFailureButtonsState(false, true, false);
                treeViewer.refresh();
            }
        });

        label = new Label(composite, SWT.NONE);
        label.setText("  ");

        notFailedStateFilterButton = new Button(composite, SWT.RADIO);
        notFailedStateFilterButton.setText("Not failed");
        notFailedStateFilterButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFailureButtonsState(false, false, true);
                treeViewer.refresh();
            }
        });
    }

    private void updateFailureButtonsState(boolean all, boolean failed, boolean notFailed) {
        allFailureStateFilterButton.setSelection(all);
        failedStateFilterButton.setSelection(failed);
        notFailedStateFilterButton.setSelection(notFailed);
    }

    private void createSearchField(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        GridLayout gridLayout = UiTools.createZeroMarginGridLayout(1);
        composite.setLayout(gridLayout);

        searchField = new Text(composite, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Each text change re-runs the filter through the DelayedModifyListener.
        searchField.addModifyListener(new DelayedModifyListener() {
            @Override
            public void onModifyText(ModifyEvent e) {
                treeViewer.refresh();
            }
        });
        searchField.addSelectionListener(new SelectionAdapter() {
                public void widgetDefaultSelected(SelectionEvent e) {
                // The cancel icon clears the search text and shows every row again.
                if (e.detail == SWT.ICON_CANCEL) {
                    searchField.setText("");
                    treeViewer.refresh();
                }
            }
        });
        UiTools.enableCtrlAfor(searchField);
    }

    private void initTranslatorsCombo() {
        // LinkedHashSet keeps the order in which templates are first seen and drops repeats; for
        // templates "a", "b", "a" the items are "", "a", "b".
        Set<String> translators = new LinkedHashSet<>();
        // First element is empty -> no translator.
        translators.add("");
        inputDataSources.values().forEach(ds -> translators.add(ds.getTemplate()));
        translatorsCombo.setItems(translators.toArray(i -> new String[i]));
    }

    public boolean exportConnectors() {
        return exportConnectors;
    }

    /****************************************************
	 *                Business logic
	 ****************************************************/

    private boolean isFiltered(Object element) {
        // Functions always pass, so whether a row is shown is decided only at the data-source
        // level, and a shown data source keeps all its functions.
        if (!(element instanceof ExportDataSource)) return true;

        ExportDataSource ds = (ExportDataSource) element ;
        String translator = translatorsCombo.getText();
        // An empty translator means no filter; otherwise the template must match, ignoring case.
        if (!translator.isEmpty() && !translator.equalsIgnoreCase(ds.getTemplate())) return false;

        // With "Failed" selected, only failed data sources stay. With "Not failed" selected, the
        // Failed radio reads false, so only those with isFailed() false stay.
        if (!allFailureStateFilterButton.getSelection() && ds.isFailed() != failedStateFilterButton.getSelection()) return false;

        // An empty search text matches every name.
        return StringUtils.containsIgnoreCase(ds.name, searchField.getText());
    }

    private void createModularConnectorsButton(Composite parent) {
        modularConnectorsButton = new Button(parent, SWT.CHECK);
        modularConnectorsButton.setText("Export all deployed modular connectors");
        modularConnectorsButton.setSelection(exportConnectors);

        modularConnectorsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportConnectors = modularConnectorsButton.getSelection();
            }
        });
    }

    private void updateCheckedWidgets(CheckStateChangedEvent event) {
        // Checking or unchecking a data source applies the same state to all its functions.
        if (event.getElement() instanceof ExportDataSource) {
            treeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
        }
        // Checking a function also checks its parent, found by schema name. Unchecking a function
        // leaves the parent checked.
        if (event.getChecked() && event.getElement() instanceof Table) {
            String dsName = ((Table) event.getElement()).getSchemaName();
            treeViewer.setChecked(inputDataSources.get(dsName), true);
        }
    }

    private void collectCheckedElements() {
        // Only entries for data sources shown in the tree are rebuilt; hidden ones keep their state.
        Set<String> shownNames = new HashSet<>();
        // getItems returns only top-level items, that is, the data sources that pass the current
        // filter.
        for (TreeItem item : treeViewer.getTree().getItems()) {
            if (item.getData() instanceof ExportDataSource) {
                shownNames.add(((ExportDataSource) item.getData()).name);
            }
        }
        this.checkedElements.keySet().removeIf(shownNames::contains);
        for (Object element : treeViewer.getCheckedElements()) {
            if (element instanceof ExportDataSource) {
                if (!this.checkedElements.containsKey(element)) {
                    this.checkedElements.put(((ExportDataSource) element).name, new HashSet<>());
                }
            } else if (element instanceof Table) {
                Table func = (Table) element;
                // The entry for a function's data source is created when it does not exist yet,
                // and the function is then added to its set.
                if (!this.checkedElements.containsKey(func.getSchemaName())) {
                    this.checkedElements.put(func.getSchemaName(), new HashSet<Table>());
                }
                Set<Table> checkedFuncs = this.checkedElements.get(func.getSchemaName());
                checkedFuncs.add(func);
            }
        }
    }

    private void updateSelectAllButton() {
        // Compares the checked count with every item in the tree, function rows included. For two
        // data sources with 3 and 1 functions there are 6 items: 6 checked means selected, 0 means
        // unselected, and anything between means selected and grayed.
        boolean allChecked = treeViewer.getCheckedElements().length == countTreeItems(treeViewer.getTree().getItems());
        boolean noneChecked = treeViewer.getCheckedElements().length == 0;
        if (allChecked || noneChecked) {
            selectAllBtn.setSelection(allChecked);
            selectAllBtn.setGrayed(false);
        } else {
            selectAllBtn.setSelection(true);
            selectAllBtn.setGrayed(true);
        }
    }

    /**
     * Counts each item and, recursively, all items below it.
     */
    private int countTreeItems(TreeItem[] treeItems) {
        int count = 0;
        for (TreeItem treeItem : treeItems) {
            count++;
            count += countTreeItems(treeItem.getItems());
        }
        return count;
    }

    @Override
    protected void uncheckAdditionalElements() {
        exportConnectors = false;
        modularConnectorsButton.setSelection(false);
        areAllSelected = false;
    }

    private void initInput() {
    	// Sets a new list of the current data sources as the tree input, through
    	// UiTools.safeExecute with an error message and a server version supplier.
    	UiTools.safeExecute(
            () -> treeViewer.setInput(new ArrayList<>(inputDataSources.values())),
            "Unable to retrieve the list of dynamic data sources",
            () -> ServerVersion.getServerVersion(backEnd));
    }

    @Override
    protected void checkAllUsed(boolean checked) {

    }

    @Override
    public void fetchInput() {
        try {
            // The model is refreshed before it is read. Only non-system schemas that have a
            // template name become data sources, and a repeated name replaces the earlier entry.
            // On failure the error is logged and whatever was added so far is kept.
            backEnd.getSchemaService().refreshModel();
            for (Schema schema : backEnd.getSchemaService().getSchemas()) {
                if (!schema.isSystem() && schema.getTemplateName() != null) {
                    inputDataSources.put(schema.getName(), new ExportDataSource(schema.getName(), schema.getTemplateName(), schema.isFailed(), schema.getFunctions()));
                }
            }
        } catch (BackEndException e) {
            logger.error("Exception happened while retrieving the data sources", e);
        }
    }

    @Override
    public void refreshTabView() {
    	// The input is reset first; the following refresh then reapplies filters, checks and
    	// expansion.
    	initInput();
        treeViewer.refresh();
    }

    /****************************************************
	 *            Helper classes and comparers
	 ****************************************************/

    @SuppressWarnings("rawtypes")
    static class DataSourceContentProvider implements ITreeContentProvider {
        @Override
        public void dispose() {
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // The tree has two levels: a data source's children are its functions with a
            // definition, and other elements have none.
            if (parentElement instanceof ExportDataSource) {
                return ((ExportDataSource) parentElement).funcs.toArray();
            } else {
                return null;
            }
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // The input is always the List set by initInput.
            return ((List) inputElement).toArray();
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Every data source reports children, even one whose function list is empty.
            return (element instanceof ExportDataSource);
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    /**
     * Compares rows by title, ignoring case, and reverses the result when the direction is
     * DESCENDING.
     */
    static class DataSourceComparator extends ViewerComparator {
        private static final int DESCENDING = 1;
        private static final int ASCENDING = 0;

        private int direction = ASCENDING;

        public DataSourceComparator() {
            this.direction = ASCENDING;
        }

        public int getDirection() {
            // Turns the internal 0 or 1 into SWT.UP or SWT.DOWN for the header arrow.
            return direction == 1 ? SWT.DOWN : SWT.UP;
        }

        public void toggleSortDirection() {
            // 1 - direction switches 0 to 1 and 1 to 0.
            this.direction = 1 - this.direction;
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            String s1 = getTitle(e1);
            String s2 = getTitle(e2);
            // For example, "alpha" against "Beta" gives a negative result, so alpha comes first;
            // descending makes it positive, so Beta comes first.
            int rc = s1.compareToIgnoreCase(s2);
            // If descending order, flip the direction
            if (direction == DESCENDING) {
                rc = -rc;
            }
            return rc;
        }

        private String getTitle(Object obj) {
            if (obj instanceof ExportDataSource) {
                return ((ExportDataSource) obj).getName();
            } else if (obj instanceof Table) {
                return ((Table) obj).getName();
            }
            // Other elements get "", which sorts them before any non-empty title in ascending
            // order.
            return "";
        }
    }

    /**
     * Holds one row of the tree: the data source name, its template (shown as the translator), its
     * failed flag and the functions listed under it.
     */
    static class ExportDataSource {
        private String name;
        private String template;
        private boolean failed;
        private List<Table> funcs;

        public ExportDataSource(String name, String template, boolean failed, List<Table> funcs) {
            this.name = name;
            this.template = template;
            this.failed = failed;
            // Only functions with a non-null definition are kept, in a list built by the stream.
            this.funcs = funcs.stream().filter(f -> f.getDefinition() != null).collect(Collectors.toList());
        }

        public String getName() {
            return name;
        }

        public String getTemplate() {
            return template;
        }

        public boolean isFailed() {
            return failed;
        }

        public List<Table> getFuncs() {
            return funcs;
        }
    }
}
