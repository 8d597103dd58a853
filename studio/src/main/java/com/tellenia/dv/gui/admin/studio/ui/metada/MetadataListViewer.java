/*
 * Builds a metadata search screen: a header label, a row of search controls and a sortable result
 * table, all above one shared MetadataSearchRequest that the type toggles, FQN/Description toggles
 * and text field edit directly. initialize registers a listener so each property change the
 * request reports runs updateUi, which enables the search button only for a valid request.
 * Starting a search runs searchMetadata on a new thread through AsyncRetrievalTask and hands the
 * list back to the UI thread with syncExec. The refreshing flag makes the search button act as
 * start or stop. Double-click or "View Details" opens the schema viewer filtered to the chosen
 * item.
 */
package com.tellenia.dv.gui.admin.studio.ui.metada;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.MetadataItem;
import com.tellenia.dv.gui.admin.backend.Queries.MetadataSearchRequest;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.ProgressLabel;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.schema.AbstractViewerPart;
import com.tellenia.dv.gui.admin.studio.ui.schema.KeyCopyActionListener;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualProcedureViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualViewsViewer;
import com.tellenia.dv.gui.admin.studio.ui.view.SchemaChild;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Lists metadata items matching a search request
 */
public class MetadataListViewer extends Composite {

    /**
     * Shared tooltip text returned by the tooltip override of every one of the four columns.
     */
    private static final String DOUBLE_CLICK_ON_THE_ITEM_TO_GET_DETAILS = "Double click on the item to get details";
    /**
     * Column indices passed to createColumn and on to the comparator's header selection adapter;
     * they follow the order in which createTableViewerColumns creates the columns, and COL_FNQ is
     * the "Full Name" column.
     */
    public static final int COL_TYPE = 0;
    public static final int COL_NAME = 1;
    public static final int COL_FNQ = 2;
    public static final int COL_DESC = 3;

    private IBackEnd backEnd;
    private TableColumnLayout columnLayout;
    protected ProgressLabel headerLabel;
    private MetadataViewerComparator metadataComparator = new MetadataViewerComparator();
    protected Text metadataSearchField;
    protected TableViewer metadataViewer;
    protected Button fqnToggle;
    /**
     * True from the moment a search is started until displayResult or displayError resets it; it
     * is read and written on the UI thread and decides whether the search button starts or stops.
     */
    private boolean refreshing = false;
    /**
     * The last started task; stopPressed cancels it and clears it, but a finished task is left
     * here.
     */
    private AsyncRetrievalTask retrieveTask;
    /**
     * Single request edited by the UI controls and read by the worker thread inside
     * searchMetadata.
     */
    private MetadataSearchRequest request = new MetadataSearchRequest();
    private Button searchBtn;
    private Button descriptionToggle;
    MApplication application;
    EModelService modelService;
    EPartService partService;
    ESelectionService selectionService;
    NotificationService notificationService;

    /**
     * @param parent parent
     * @param backEnd backend
     */
    public MetadataListViewer(Composite parent, ESelectionService selectionService, IBackEnd backEnd, MApplication application, EModelService modelService, EPartService partService, NotificationService notificationService) {
        super(parent, SWT.NONE);
        this.backEnd = backEnd;
        this.application = application;
        this.modelService = modelService;
        this.partService = partService;
        this.selectionService = selectionService;
        this.notificationService = notificationService;

        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        setLayout(UiTools.createZeroMarginGridLayout(1));

        // Children are added in display order for the one-column grid: header label, search row,
        // then the table container.
        headerLabel = new ProgressLabel(this);
        headerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        createSearchTablePanel(this);


        // The table gets its own parent composite because a TableColumnLayout must be the layout
        // of the table's direct parent, which cannot be this composite with its grid layout.
        Composite containerInner = new Composite(this, SWT.NONE);
        containerInner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        metadataViewer = new TableViewer(containerInner, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        Table table = metadataViewer.getTable();

        columnLayout = new TableColumnLayout();
        containerInner.setLayout(columnLayout);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // Must follow the setLayout call above, since createColumn registers each column's width
        // data with columnLayout.
        createTableViewerColumns();

        // ArrayContentProvider takes the List passed to setInput in displayResult; setInput(null)
        // empties the table.
        ArrayContentProvider contentProvider = new ArrayContentProvider();
        metadataViewer.setContentProvider(contentProvider);
        metadataViewer.setComparator(metadataComparator);

        // Copy shortcut is picked per platform, command+c on Mac and ctrl+c elsewhere.
        metadataViewer.getTable().addKeyListener(
                new KeyCopyActionListener(selectionService, KeyBindingHandler.selectKeyShortcutWhenMac("ctrl+c", "command+c")));

        // A BackEndException from opening details is only printed; the user sees no message.
        metadataViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                try {
                    handleDoubleClick();
                } catch (BackEndException e) {
                    e.printStackTrace();
                }
            }
        });

        // Has to run after createSearchTablePanel, because updateUi uses searchBtn and
        // headerLabel, which would still be null before it.
        initialize();
        UiTools.adjustPartBackground(parent, this);
        UiTools.adjustPartBackground(parent, headerLabel);

        //--context menu--
        Menu menu = new Menu(metadataViewer.getControl().getShell(), SWT.POP_UP);
        MenuItem item = new org.eclipse.swt.widgets.MenuItem(menu, SWT.NONE);
        item.setText("View Details");

        item.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                try {
                    handleDoubleClick();
                } catch (BackEndException e) {
                    e.printStackTrace();
                }
            }
        });
        metadataViewer.getTable().setMenu(menu);
    }

    /**
     * Does nothing when nothing is selected; otherwise opens a viewer for the item's schema and
     * narrows it to the item.
     */
    private void handleDoubleClick() throws BackEndException {
        //Opens a relevant viewer with given parameters
        StructuredSelection selection = (StructuredSelection) (metadataViewer.getSelection());
        MetadataItem item = (MetadataItem) selection.getFirstElement();
        if (item == null) {
            return;
        }

        String schemaName = item.getSchemaName();
        // A virtual schema of that name is preferred; only when none is found is the ordinary
        // schema looked up.
        Schema schema = backEnd.getSchemaService().getVirtualSchema(schemaName);
        if (schema == null) {
            schema = backEnd.getSchemaService().getSchema(schemaName);
        }
        //defaults
        SchemaChild.SchemaChildType type = SchemaChild.SchemaChildType.TABLE;
        String searchPhrase = "";

        if (item.getObjectName() != null) {
            String tableOrProcName = item.getObjectName();

            type = SchemaChild.SchemaChildType.getSchemaChildType(schema, tableOrProcName);
            // For an object named ORDERS the filter becomes "=ORDERS", and the child type (table,
            // view, procedure) comes from the schema.
            searchPhrase = "=" + tableOrProcName;
        }

        // The opened part's object is cast to AbstractViewerPart, so every view that openView
        // returns here must extend it.
        MPart part = ViewUtils.openView(schema, type, application, modelService, partService);
        AbstractViewerPart view = (AbstractViewerPart) part.getObject();
        view.setFilter(searchPhrase);
        // Cleared first so that only column and procedure-parameter items leave a column filter on
        // the view.
        view.setColumnFilter("");

        if(item.getType() == MetadataItem.Type.COLUMN
                || item.getType() == MetadataItem.Type.PROCEDUREPARAM){
            view.setColumnFilter(item.getName());
        }
        else {
            // Non-column items on a virtual procedure or virtual view viewer also switch it to
            // show the definition.
            if (view instanceof VirtualProcedureViewer) {
                VirtualProcedureViewer virtualProcedureViewer = (VirtualProcedureViewer) view;
                virtualProcedureViewer.showDefinition();
            }
            if (view instanceof VirtualViewsViewer) {
                VirtualViewsViewer virtualViewsViewer = (VirtualViewsViewer) view;
                virtualViewsViewer.showDefinition();
            }
        }
    }

    /**
     * Only empties the query; type and FQN/Description toggles stay as they are, and no search is
     * started.
     */
    private void clearPressed(){
        request.setQuery("");
        metadataSearchField.setText("");
    }

    /**
     * Creates a table column sortable by the given index
     */
    private void createColumn(int index, String name, ColumnLayoutData colLayoutData, final ColumnLabelProvider columnLabelProvider){
        TableViewerColumn col = new TableViewerColumn(metadataViewer, SWT.NONE);
        columnLayout.setColumnData(col.getColumn(), colLayoutData);
        col.getColumn().setAlignment(SWT.LEFT);
        col.getColumn().setText(name);
        col.getColumn().setToolTipText(name);
        col.getColumn().setResizable(true);
        ColumnViewerToolTipSupport.enableFor(metadataViewer, ToolTip.NO_RECREATE);
        col.setLabelProvider(columnLabelProvider);

        col.getColumn().addSelectionListener(metadataComparator.getColumnSelectionAdapter(metadataViewer, col.getColumn(), index));
        UiTools.setMinimumColumnWidth(col.getColumn());
    }

    /*
     * Creates UI for filtering search criteria
     */
    private Composite createSearchTablePanel(Composite container){
        // All search controls sit in one row of a zero-margin grid.
        Composite searchPanel = new Composite(container, SWT.NONE);
        GridLayout layout = UiTools.createZeroMarginGridLayout(13);
        searchPanel.setLayout(layout);
        searchPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Each type button starts selected, so the request begins with all six types; the table
        // button covers both TABLE and VIEW.
        createTypeButton(searchPanel, "catalog-16", "Search for schemas",MetadataItem.Type.SCHEMA);
        createTypeButton(searchPanel, "table-16", "Search for tables and views", MetadataItem.Type.TABLE, MetadataItem.Type.VIEW);
        createTypeButton(searchPanel, "column-16", "Search for columns", MetadataItem.Type.COLUMN);
        createTypeButton(searchPanel, "storedprocedure-16", "Search for procedures", MetadataItem.Type.PROCEDURE);
        createTypeButton(searchPanel, "parameter-16", "Search for procedure parameters", MetadataItem.Type.PROCEDUREPARAM);

        Label searchOnLabel = new Label(searchPanel, SWT.NONE);
        searchOnLabel.setText(" Search on:  ");

        fqnToggle = new Button(searchPanel, SWT.TOGGLE);
        fqnToggle.setText("FQN");
        fqnToggle.setToolTipText("Search on fully qualified name (FQN)");
        // setSelection does not fire the listener, so setSearchOnFQN is not called at start; the
        // request keeps its own default until the user clicks.
        fqnToggle.setSelection(true);
        fqnToggle.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Runs after the toggle has already changed. If Description is off and the user
                // turns FQN off, both are false, so FQN is turned back on, the request is not
                // changed and an info notification is shown.
                if (checkIfEitherFQNOrDescriptionButtonIsSelected()) {
                    request.setSearchOnFQN(fqnToggle.getSelection());
                } else {
                    fqnToggle.setSelection(true);
                    notificationService.info(Notification.Info.METATADATA_VIEW_SEARCH_ON);
                }
            }
        });

        descriptionToggle = new Button(searchPanel, SWT.TOGGLE);
        descriptionToggle.setText("Description");
        descriptionToggle.setToolTipText("Search on Description");
        descriptionToggle.setSelection(true);
        descriptionToggle.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Same rule as the FQN toggle: at least one of the two must stay on.
                if (checkIfEitherFQNOrDescriptionButtonIsSelected()) {
                    request.setSearchOnDescription(descriptionToggle.getSelection());
                } else {
                    descriptionToggle.setSelection(true);
                    notificationService.info(Notification.Info.METATADATA_VIEW_SEARCH_ON);
                }
            }
        });


        //spacer
        (new Label(searchPanel, SWT.NONE)).setText(" ");

        metadataSearchField = new Text(searchPanel, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        UiTools.enableCtrlAfor(metadataSearchField);
        metadataSearchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Each keystroke copies the text into the request; no search is run.
        metadataSearchField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                request.setQuery(metadataSearchField.getText());
            }
        });
        // pressing Enter in the search field starts a search
        metadataSearchField.addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Enter only starts a search when none is running; unlike the search button it
                // never stops one.
                if (event.detail == SWT.TRAVERSE_RETURN && !refreshing) {
                    refreshing = true;
                    startPressed();
                }
            }
        });
        metadataSearchField.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Clicking the cancel icon inside the search field clears the query like the clean
                // button.
                if (e.detail == SWT.ICON_CANCEL) {
                    clearPressed();
                }
            }
        });

        Button cleanBtn = new Button(searchPanel, SWT.NONE);
        cleanBtn.setImage(UiTools.getPNGImage("clean"));
        cleanBtn.setToolTipText("Clean filter");
        cleanBtn.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearPressed();
            }

        });

        searchBtn = new Button(searchPanel, SWT.NONE);
        searchBtn.setImage(UiTools.getPNGImage("search"));
        searchBtn.setToolTipText("Search items by given entry");
        searchBtn.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // While a search runs the button shows the "stop" image set in startPressed and
                // cancels; otherwise it starts a search. The flag is flipped before calling, so
                // startPressed and stopPressed see the new value.
                if (refreshing) {
                    refreshing = false;
                    stopPressed();
                } else {
                    refreshing = true;
                    startPressed();
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {}
        });

        return searchPanel;
    }


    /**
     * Creates columns for table
     */
    private void createTableViewerColumns() {

        createColumn(COL_TYPE, "Type", new ColumnPixelData(28), new LabelProviderAdapter() {
            @Override
            public Image getImage(Object element) {
                return getIcon(((MetadataItem) element).getType());
            }
            @Override
            public String getToolTipText(Object element) {
                return UiTools.wrapLine(DOUBLE_CLICK_ON_THE_ITEM_TO_GET_DETAILS);
            }
        });

        createColumn(COL_NAME, "Name",new ColumnWeightData(2), new LabelProviderAdapter() {
            @Override
            public String getText(Object element){
                return ((MetadataItem) element).getName();
            }
            @Override
            public String getToolTipText(Object element) {
                return UiTools.wrapLine(DOUBLE_CLICK_ON_THE_ITEM_TO_GET_DETAILS);
            }
        });

        createColumn(COL_FNQ, "Full Name", new ColumnWeightData(3), new LabelProviderAdapter(){
            @Override
            public String getText(Object element){
                return ((MetadataItem) element).getFqn();
            }
            @Override
            public String getToolTipText(Object element) {
                return UiTools.wrapLine(DOUBLE_CLICK_ON_THE_ITEM_TO_GET_DETAILS);
            }
        });

        createColumn(COL_DESC, "Description", new ColumnWeightData(3), new LabelProviderAdapter(){
            @Override
            public String getText(Object element){
                return ((MetadataItem) element).getDescription();
            }
            @Override
            public String getToolTipText(Object element) {
                return UiTools.wrapLine(DOUBLE_CLICK_ON_THE_ITEM_TO_GET_DETAILS);
            }
        });
    }

    /**
     * One toggle stands for one or more types: selecting it adds all of them to the request,
     * deselecting removes all of them.
     */
    private void createTypeButton(Composite searchPanel, final String image, final String tootltip, final MetadataItem.Type... types) {
        final Button btnToggle = new Button(searchPanel, SWT.TOGGLE);
        btnToggle.setImage(UiTools.getPNGImage(image));
        btnToggle.setToolTipText(tootltip);
        btnToggle.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (btnToggle.getSelection()) {
                    for (MetadataItem.Type type : types) {
                        request.addType(type);
                    }
                } else {
                    for (MetadataItem.Type type : types) {
                        request.removeType(type);
                    }
                }
            }
        });
        btnToggle.setSelection(true);
        // Runs during construction, before initialize adds the property listener, so these
        // additions do not trigger updateUi.
        btnToggle.notifyListeners(SWT.Selection, new Event());//setSelection(true) doesn't fire the event
    }

    /**
     * Ends a search in any failed or canceled state: clears refreshing, re-enables the table,
     * restores the search image, shows the message and empties the table.
     */
    private void displayError(String message) {
        refreshing = false;
        metadataViewer.getTable().setEnabled(!refreshing);
        searchBtn.setImage(UiTools.getPNGImage("search"));
        headerLabel.setLabel(message);
        metadataViewer.setInput(null);
    }

    private void displayResult(List<MetadataItem> list) {
        refreshing = false;
        metadataViewer.getTable().setEnabled(!refreshing);
        // Setting null first makes the viewer drop the old input before the new list is shown.
        metadataViewer.setInput(null);
        metadataViewer.setInput(list);
        // A list of exactly 1000 items is reported as truncated; 999 items shows "Found 999
        // items".
        if (list.size() == 1000) {
            headerLabel.setWarning("Too many matching items, result limited to 1000 rows.");
        } else {
            headerLabel.setLabel(String.format("Found %d items", list.size()));
        }
        searchBtn.setImage(UiTools.getPNGImage("search"));
    }

    /**
     * Unlisted types get no image.
     */
    private Image getIcon(MetadataItem.Type type) {
        switch (type) {
            case SCHEMA:
                return UiTools.getPNGImage("catalog");
            case TABLE:
                return UiTools.getPNGImage("table");
            case VIEW:
                return UiTools.getPNGImage("table-view");
            case PROCEDURE:
                return UiTools.getPNGImage("storedprocedure");
            case COLUMN:
                return UiTools.getPNGImage("single-column");
            case PROCEDUREPARAM:
                return UiTools.getPNGImage("parameter");
            default:
                return null;
        }
    }

    private void initialize() {
        this.request.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateUi();
            }
        });
        updateUi();
    }

    /**
     * Any request change resets the header, either to the request's validation error or to the
     * prompt to search.
     */
    private void updateUi() {
        this.searchBtn.setEnabled(this.request.isValid());
        if (!request.isValid()) {
            headerLabel.setLabel(request.getValidationError());
        } else {
            headerLabel.setLabel("Press search button to refresh results");
        }
    }

    /**
     * Refreshes the table and selects its first element
     */
    public void refreshViewer() {
        // getElementAt(0) returns null for an empty table, so nothing is selected then.
        metadataViewer.refresh();
        // if there are any elements select the first one, so that details could
        // be sent
        Object firstElement = metadataViewer.getElementAt(0);
        if (firstElement != null) {
            metadataViewer.setSelection(
                    new StructuredSelection(firstElement));
        }
    }

    /**
     * Base label provider returning no image or text; its tooltip wraps whatever getText returns,
     * though each of the four columns here overrides the tooltip.
     */
    class LabelProviderAdapter extends ColumnLabelProvider {
        @Override
        public Image getImage(Object element) {
            return null;
        }
        @Override
        public String getText(Object element) {
            return null;
        }
        @Override
        public String getToolTipText(Object element) {
            return UiTools.wrapLine(getText(element));
        }
    }

    /**
     * Runs one search on its own thread. The cancel flag is atomic because it is set on the UI
     * thread and read on the worker; canceling does not interrupt the query, it only discards its
     * outcome.
     */
    class AsyncRetrievalTask implements Runnable {
        private AtomicBoolean canceled = new AtomicBoolean(false);

        public void cancel() {
            canceled.set(true);
        }

        @Override
        public void run() {
            try {
                retrieveData();
            } catch (BackEndException e) {
                handleError(e);
            }
        }

        private void retrieveData() throws BackEndException {
            // Blocking call on the worker thread; the request object it reads can still be edited
            // from the UI while it runs.
            final List<MetadataItem> list = backEnd.getQueryService().searchMetadata(request);
            // Checked once the query returns, so a canceled search cannot replace the "Search
            // operation canceled" message with results.
            if (canceled.get()) {
                return;
            }
            // Widgets may only be touched on the UI thread; syncExec runs displayResult there and
            // blocks this worker until it is done.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    displayResult(list);
                }
            });
        }

        /**
         * A canceled task fails silently; otherwise the header shows the error, then the exception
         * goes to ExceptionUtils with a supplier that looks up the server version.
         */
        private void handleError(BackEndException exception) {
            if (canceled.get()) {
                return;
            }
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    displayError("Unable to complete request");
                }
            });
            ExceptionUtils.handleException(exception, "Unable to complete request", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

    /**
     * Called with refreshing already set to false by the search button, so the table is
     * re-enabled; the task is canceled rather than stopped, and displayError shows the canceled
     * message.
     */
    private void stopPressed() {
        if (retrieveTask != null) {
            retrieveTask.cancel();
            retrieveTask = null;
        }
        metadataViewer.getTable().setEnabled(!refreshing);
        displayError("Search operation canceled");
    }

    /**
     * Called with refreshing already true, so the table is disabled during the search; every start
     * creates a new task and a new thread.
     */
    private void startPressed() {
        metadataViewer.getTable().setEnabled(!refreshing);
        headerLabel.setProgress();
        searchBtn.setImage(UiTools.getPNGImage("stop"));
        retrieveTask = new AsyncRetrievalTask();
        new Thread(retrieveTask).start();
    }

    /**
     * True when at least one of the FQN and Description toggles is selected.
     */
    protected boolean checkIfEitherFQNOrDescriptionButtonIsSelected() {
        if (!(fqnToggle.getSelection() || descriptionToggle.getSelection())) {
            return false;
        } else {
            return true;
        }
    }
}
