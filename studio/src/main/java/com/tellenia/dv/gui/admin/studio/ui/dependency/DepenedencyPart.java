/*
 * Shows a dependency graph or impact-analysis tree for one schema object or a set of tables, with
 * a details panel for the selected procedure, view or table. As an e4 part, createControls builds
 * a toolbar, a vertical sash holding the DependencyTree and a hidden details panel, and a centred
 * message label that takes the sash's place when there is nothing to show. Input comes from the
 * part's persisted "elementName", "elementType" and "inverted" keys, or from tables passed to
 * setInput. refresh loads dependencies from the back end into dependencyGraph, and displayGraph
 * rebuilds the tree from it. The search field's proposals are drawn from that same list.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.dependecy.DependencyService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.CancellableProgressMonitorDialog;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.ProcedureDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualProcedureDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualViewDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualViewsMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Implements IContentProposalProvider so the content assistant attached to the search field can
 * ask this part for proposals.
 */
public class DepenedencyPart implements IContentProposalProvider {

    /**
     * Shown by readInput when there is neither a persisted elementName nor any input tables; it is
     * also the label's initial text.
     */
    public static final String USAGE_MESSAGE = "Please use context menu of the objects in the data explorer to select the object for dependency/impact analysis.";
    
    private static final String SWITCH_TO_DEPENDENCY_GRAPH = "Switch to Dependency graph";
    private static final String SWITCH_TO_IMPACT_ANALYSIS = "Switch to Impact analysis";
    /**
     * These two are matched with a leading space inside the part label, so the toggle renames the
     * part only if its label contains " Dependency graph" or " Impact analysis".
     */
    private static final String DEPENDENCY_GRAPH = "Dependency graph";
    private static final String IMPACT_ANALYSIS = "Impact analysis";

    private IBackEnd backEnd;

    /**
     * Holds the result of the last successful readInput. It is replaced as a whole and read by
     * both displayGraph and getProposals. It starts empty so both can run before the first read.
     */
    private List<Dependency> dependencyGraph = new ArrayList<>();

    /**
     * Set by setInput. More than one table makes readInput query all of them behind a progress
     * dialog; otherwise the persisted element is used.
     */
    private List<Table> inputTables = new ArrayList<>();

    /**
     * True means parent dependencies (impact analysis) and false means child dependencies. It is
     * read from persisted state before the toolbar is built, because the toggle button's image,
     * tooltip and selection depend on it.
     */
    private boolean inverted = false;

    @Inject
    private NotificationService notificationService;

    @Inject
    protected ECommandService commandService;

    @Inject
    protected EHandlerService handlerService;

    @Inject
    protected ESelectionService selectionService;

    @Inject
    protected IEclipseContext context;

    private Composite parentComposite;

    private Text searchField;

    private Composite searchPanel;

    /**
     * Each details viewer stays null until its type is first selected, and disposeDetailsControl
     * resets it to null; detailsControlExists relies on these nulls to decide whether the details
     * panel is shown.
     */
    private DependencyTree tree;

    /**
     * Holds either a virtual or a regular procedure viewer, chosen in onProcedureSelected.
     */
    private TableDetailsViewer procedureDetailsViewer;

    private TableDetailsViewer viewDetailsViewer;

    private TableDetailsViewer tableDetailsViewer;

    private MPart part;

    /**
     * Vertical sash with the tree on top and detailsPanel below; showTabMessage hides it and
     * excludes it from the grid layout while the message label is shown.
     */
    private SashForm mainForm;

    /**
     * Parent of whichever details viewer is open; it starts hidden and is shown by
     * layoutDetailsPanel only while a viewer exists.
     */
    private Composite detailsPanel;

    /**
     * Sits in the parent grid after the sash and is excluded from layout until
     * showTabMessage(true) swaps it in.
     */
    private Label messageLabel;

    /**
     * Receives the back end through constructor injection; the annotated fields are injected after
     * construction, so they are not touched here.
     */
    @Inject
    public DepenedencyPart(IBackEnd backEnd) {
        this.backEnd = backEnd;
    }

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        parentComposite = parent;
        this.part = part;

        // Boolean.valueOf on a missing key yields false, so a part with no stored "inverted" value
        // opens as a dependency graph.
        inverted = Boolean.valueOf(part.getPersistedState().get("inverted"));

        parentComposite.setLayout(UiTools.createZeroMarginGridLayout(1));

        // Built first so the toolbar occupies the top row of the one-column grid, above the sash.
        createTooblarPanel(parentComposite);

        mainForm = new SashForm(parentComposite, SWT.VERTICAL | SWT.SMOOTH);
        mainForm.setLayout(new FillLayout(SWT.VERTICAL));
        mainForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        tree = new DependencyTree(mainForm, SWT.NONE, backEnd);
        // On double-click, procedure, table and view nodes have their full name split into schema
        // and simple name and their definition opened. Schema nodes open the schema view. Any
        // other type is ignored.
        tree.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                ResourceModel.Resource selected =
                        ((TreeElement) ((StructuredSelection) event.getSelection()).getFirstElement()).getResource();
                Dependency.Type type = selected.getType();
                if (type == Dependency.Type.PROC || type == Dependency.Type.TABLE || type == Dependency.Type.VIEW) {
                    String schemaName = JDBCUtils.getSchemaName(selected.getName());
                    String tableName = JDBCUtils.getTableSimpleName(selected.getName());
                    showDescription(schemaName, tableName, type);
                } else if (type == Dependency.Type.SCHEMA) {
                    showSchemaView(selected.getName());
                }
            }
        });
        // This listener keeps prevSelection and deselected between events to decide whether the
        // open details viewer can be reused or must be disposed.
        tree.addSelectionListener(new SelectionAdapter() {

            private Dependency.Type prevSelection;

            private boolean deselected;

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Check if control down
                int ctrlClickMask = SWT.CTRL | SWT.BUTTON1;
                // A click that carries both the CTRL and BUTTON1 bits clears the tree and
                // workbench selection and closes the open viewer. The deselected flag makes a
                // repeated Ctrl+click stop after clearing, without disposing again.
                if ((e.stateMask & ctrlClickMask) == ctrlClickMask) {
                    setEmptySelection();
                    if (deselected) {
                        return;
                    }
                    disposeDetailsControl(prevSelection);
                    layoutDetailsPanel(false, false);
                    prevSelection = null;
                    deselected = true;
                    return;
                }

                StructuredSelection selection = (StructuredSelection) tree.getSelection();
                // Mirrors the tree selection into the workbench selection service so other parts
                // see the same object.
                SelectionUtils.copySelection(selectionService, selection);

                TreeElement treeElement = (TreeElement) selection.getFirstElement();
                // The menu managers and settings are created through the context on every
                // selection event and handed to the details viewers.
                SelectionAwareMenuManager dataSourceSchemaMenuManager =
                        (SelectionAwareMenuManager) ContextInjectionFactory.make(DatasourceSchemaMenuManager.class,
                                context);
                SchemaViewerSettings schemaViewerSettings =
                        ContextInjectionFactory.make(SchemaViewerSettings.class, context);

                // An empty selection, such as the one set by setEmptySelection, leaves the viewers
                // and prevSelection as they are.
                if (treeElement == null) {
                    return;
                }
                Dependency.Type selectedType = treeElement.getType();
                // For example, a previous TABLE followed by a VIEW disposes the table viewer. A
                // VIEW followed by a VIEW keeps the viewer and only changes its input. A PROC
                // followed by a PROC disposes it, because onProcedureSelected builds a new viewer
                // each time.
                if (shouldDispose(selectedType, prevSelection)) {
                    disposeDetailsControl(prevSelection);
                }
                if (treeElement != null && selectedType == Dependency.Type.PROC) {
                    onProcedureSelected(treeElement.getResource().getName(), dataSourceSchemaMenuManager,
                            schemaViewerSettings);
                } else if (treeElement != null && treeElement.getType() == Dependency.Type.VIEW) {
                    VirtualViewsMenuManager menuManager =
                            ContextInjectionFactory.make(VirtualViewsMenuManager.class,
                                    context);
                    onViewSelected(treeElement.getResource().getName(), menuManager, schemaViewerSettings);
                } else if (treeElement != null && treeElement.getType() == Dependency.Type.TABLE) {
                    onTableSelected(treeElement.getResource().getName(), dataSourceSchemaMenuManager,
                            schemaViewerSettings);
                }
                // Schema and other types are recorded too; disposeDetailsControl ignores them
                // through its default branch.
                prevSelection = selectedType;
                deselected = false;
                // The panel is visible only if some viewer is non-null. Selecting a schema after a
                // table disposes the table viewer, creates nothing and hides the panel.
                layoutDetailsPanel(detailsControlExists(), true);
            }
        });

        // Created after the tree so it becomes the sash's second child, below the tree.
        detailsPanel = new Composite(mainForm, SWT.NONE);
        detailsPanel.setLayout(new FillLayout());
        detailsPanel.setVisible(false);

        messageLabel = new Label(parentComposite, SWT.WRAP);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.verticalAlignment = SWT.CENTER;
        layoutData.horizontalAlignment = SWT.CENTER;
        // Excluded from the grid at first so the label takes no room until a message has to be
        // shown.
        layoutData.exclude = true;
        messageLabel.setLayoutData(layoutData);
        messageLabel.setVisible(false);
        messageLabel.setText(USAGE_MESSAGE);

        parentComposite.layout();
        // Called once directly with the current state, because the initialization event may not be
        // delivered again to this part. It enables or disables the sash and, when initialized,
        // loads the graph without an error dialog.
        backEndInitializedHandler(backEnd.isInitialized());
        tree.setMenuManager((SelectionAwareMenuManager) ContextInjectionFactory.make(DependencyTreeMenuManager.class,
                context));
    }

    /**
     * visible shows or hides the panel. layout re-lays out its children after a new viewer was
     * added. mainForm is laid out every time so the sash redistributes space between tree and
     * panel.
     */
    private void layoutDetailsPanel(boolean visible, boolean layout) {
        detailsPanel.setVisible(visible);
        if (layout) {
            detailsPanel.layout();

        }
        mainForm.layout();
    }

    /**
     * Clears the workbench selection as well as the tree's, so other parts stop showing the
     * deselected object.
     */
    private void setEmptySelection() {
        tree.setSelection(StructuredSelection.EMPTY);
        selectionService.setSelection(null);
    }

    private boolean detailsControlExists() {
        if (procedureDetailsViewer == null && tableDetailsViewer == null && viewDetailsViewer == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the viewer opened for prevSelection cannot be reused for selectedType.
     * Only a view followed by a view, or a table followed by a table, keeps the viewer.
     */
    private boolean shouldDispose(Dependency.Type selectedType, Dependency.Type prevSelection) {
        // if no detail control was ever opened just exit quietly
        if (prevSelection == null) {
            return false;
        }
        // different type
        if (selectedType != prevSelection) {
            return true;
        }
        // Table and View can navigate between
        if (selectedType != Dependency.Type.VIEW && selectedType != Dependency.Type.TABLE) {
            return true;
        }
        return false;
    }

    /**
     * Disposes the viewer for the given type and nulls its field, so detailsControlExists reports
     * it gone and the next selection of that type creates a fresh one. Schema and other types do
     * nothing.
     */
    private void disposeDetailsControl(Dependency.Type type) {
        // nothing was opened yet
        if (type == null) {
            return;
        }
        switch (type) {
        case VIEW:
            if (viewDetailsViewer != null) {
                viewDetailsViewer.dispose();
            }
            viewDetailsViewer = null;
            break;
        case PROC:
            if (procedureDetailsViewer != null) {
                procedureDetailsViewer.dispose();
            }
            procedureDetailsViewer = null;
            break;
        case TABLE:
            if (tableDetailsViewer != null) {
                tableDetailsViewer.dispose();
            }
            tableDetailsViewer = null;
            break;
        default:
            break;
        }
    }

    /**
     * Within safeExecute, the schema name is compared to the DWH alias ignoring case. For the DWH,
     * the DWH tables command runs with an exact-match filter made by prefixing "=", so "orders"
     * becomes "=orders". Any other schema opens the object editor. A supplier of the server
     * version is passed along with the error message.
     */
    protected void showDescription(final String schemaName, final String tableName, Dependency.Type type) {
        UiTools.safeExecute(new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                if (schemaName.equalsIgnoreCase(backEnd.getDatasourceService().getDwhAlias())) {
                    Map<String, Object> findTables = new HashMap<>();
                    findTables.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterTables",
                            new StringBuilder("=").append(tableName).toString());
                    callCommand("com.tellenia.dv.gui.admin.studio.showDWHTables", findTables);
                } else {
                    Map<String, Object> findTables = new HashMap<>();
                    findTables.put("dv.gui.schmeaName", schemaName);
                    findTables.put("dv.gui.objectName", tableName);
                    callCommand("com.tellenia.dv.gui.admin.studio.openEditor", findTables);
                }
            }
        }, "Unable to open the definition", () -> {
            return ServerVersion.getServerVersion(backEnd);
        });

    }

    /**
     * A DWH schema opens the DWH tables command with no parameters. Any other schema opens the
     * editor with a null object name, so the schema itself is the target.
     */
    private void showSchemaView(String schemaName) {
        UiTools.safeExecute(() -> {
            if (schemaName.equalsIgnoreCase(backEnd.getDatasourceService().getDwhAlias())) {
                callCommand("com.tellenia.dv.gui.admin.studio.showDWHTables", null);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("dv.gui.schmeaName", schemaName);
                params.put("dv.gui.objectName", null);
                callCommand("com.tellenia.dv.gui.admin.studio.openEditor", params);
            }
        }, "Unable to open the definition", () -> {
            return ServerVersion.getServerVersion(backEnd);
        });
    }

    /**
     * Builds a ParameterizedCommand from the id and parameter map and runs it through the handler
     * service; showSchemaView passes a null map.
     */
    public void callCommand(String commandID, Map<String, Object> parameters) {
        ParameterizedCommand command = commandService.createCommand(commandID, parameters);
        handlerService.executeHandler(command);
    }

    /**
     * The caret position is ignored. Matching is a case-insensitive substring test against the
     * filtered resources of a ResourceModel built from the current dependencyGraph. For example
     * "ord" becomes "ORD" and matches a resource named "sales.Orders". Null contents become "",
     * which matches every resource.
     */
    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        contents = contents == null ? "" : contents.toUpperCase();
        Collection<ResourceModel.Resource> resources = new ResourceModel(dependencyGraph).getFilteredResources();
        List<IContentProposal> contentProposals = new ArrayList<>();
        for (ResourceModel.Resource res : resources) {
            if (res.getName().toUpperCase().contains(contents)) {
                contentProposals.add(new ResourceContentProposal(res));
            }
        }
        return contentProposals.toArray(new IContentProposal[contentProposals.size()]);
    }

    @Focus
    public void onFocus() {
        tree.getControl().setFocus();
    }

    /**
     * Builds the tree input from dependencyGraph with the inverted or the direct model, according
     * to the inverted flag, and copies the resources into a new list for the tree.
     */
    private void displayGraph() {
        Collection<ResourceModel.Resource> resources =
                inverted ? new InvertedResourceModel(dependencyGraph).getResources()
                        : new ResourceModel(dependencyGraph).getResources();
        tree.setInput(new ArrayList<ResourceModel.Resource>(resources));
    }

    /**
     * Assigns dependencyGraph from the dependency service, or shows the usage message and returns,
     * leaving the previous graph in place. Exceptions propagate to refresh.
     */
    private void readInput() throws Exception {
        DependencyService dependencyService = this.backEnd.getDependencyService();
        String elementName = part.getPersistedState().get("elementName");
        String elementType = part.getPersistedState().get("elementType");

        // we need elementName or inputTables
        if (elementName == null && (inputTables == null || inputTables.isEmpty())) {
            showTabMessage(true, USAGE_MESSAGE);
            return;
        }

        // schema selected
        if (Dependency.Type.SCHEMA.name().equalsIgnoreCase(elementType)) {
            Schema schema = backEnd.getSchemaService().getSchema(elementName);
            if (schema == null) {
                schema = backEnd.getSchemaService().getVirtualSchema(elementName);
                if (schema == null) {
                    throw new BackEndException("Schema doesn't exist");
                }
            }
            dependencyGraph =
                    dependencyService.findDependencies(elementName, elementType, DependencyService.DependencyType.CHILDREN);
            return;
        }

        DependencyService.DependencyType dependencyType =
                inverted ? DependencyService.DependencyType.PARENTS : DependencyService.DependencyType.CHILDREN;
        // multi select
        if (inputTables.size() > 1) {
            CancellableProgressMonitorDialog progress =
                    new CancellableProgressMonitorDialog(Display.getDefault().getActiveShell(), "Retrieving...",
                            () -> dependencyGraph =
                                    dependencyService.findDependencies(inputTables, dependencyType));
            progress.run();
            // single select
        } else {
            dependencyGraph = dependencyService.findDependencies(elementName, elementType, dependencyType);
        }
    }

    /**
     * Hides any message, then reads input. On failure it shows an error dialog when
     * showErrorDialog is set, or else a tab message built from elementName, for example "The s1.t1
     * does not exist". displayGraph runs in every case, so after a failure that occurred before
     * assignment the tree shows the previous dependencyGraph.
     */
    public void refresh(boolean showErrorDialog) {
        showTabMessage(false, null);
        try {
            readInput();
        } catch (Exception e) {
            if (showErrorDialog) {
                ExceptionUtils.handleException(e, "Unable to retrieve dependencies", () -> {
                    return ServerVersion.getServerVersion(backEnd);
                });
            } else {
                String message = String.format("The %s does not exist", part.getPersistedState().get("elementName"));
                showTabMessage(true, message);
            }
        }
        displayGraph();
    }

    /**
     * A null list is ignored. Otherwise the tables replace inputTables and a refresh runs with
     * error dialogs enabled.
     */
    public void setInput(List<Table> tables) {
        if (tables != null) {
            inputTables = tables;
            showTabMessage(false, null);
            refresh(true);
        }
    }

    protected void createTooblarPanel(Composite rootPanel) {
        searchPanel = new Composite(rootPanel, SWT.NONE);
        UiTools.adjustPartBackground(mainForm, searchPanel);

        // Six columns in one row for collapse, expand, the invert toggle, the search field (the
        // only column that grabs extra width), clean and refresh, with no spacing or margins.
        GridLayout searchPanelGridLayout = new GridLayout(6, false);
        searchPanelGridLayout.horizontalSpacing = 0;
        searchPanelGridLayout.verticalSpacing = 0;
        searchPanelGridLayout.marginHeight = 0;
        searchPanelGridLayout.marginWidth = 0;
        searchPanel.setLayout(searchPanelGridLayout);
        searchPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        Button collapseBtn = new Button(searchPanel, SWT.NONE);
        collapseBtn.setImage(UiTools.getPNGImage("collapse"));
        collapseBtn.setToolTipText("Collapse all");
        collapseBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setExpanded(false);
            }
        });

        Button expandBtn = new Button(searchPanel, SWT.NONE);
        expandBtn.setImage(UiTools.getPNGImage("expand"));
        expandBtn.setToolTipText("Expand all");
        expandBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setExpanded(true);
            }
        });

        Button invertModelBtn = new Button(searchPanel, SWT.TOGGLE);
        // The image and tooltip describe what a click switches to. When inverted is true the
        // button offers the direct model and "Switch to Dependency graph".
        invertModelBtn.setImage(inverted ? UiTools.getPNGImage("model-direct")
                : UiTools.getPNGImage("model-inverted"));
        invertModelBtn.setToolTipText(inverted ? SWITCH_TO_DEPENDENCY_GRAPH : SWITCH_TO_IMPACT_ANALYSIS);
        invertModelBtn.setSelection(inverted);
        String elementType = part.getPersistedState().get("elementType");
        // Schema elements disable the toggle and never get its listener, since readInput ignores
        // inverted for schemas.
        if (Dependency.Type.SCHEMA.name().equalsIgnoreCase(elementType)) {
            invertModelBtn.setEnabled(false);
        } else {
            invertModelBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Stores the new state in persisted state so a reopened part keeps it. It then
                    // rewrites the label and element id by substring replacement; for example a
                    // label "orders Dependency graph" becomes "orders Impact analysis", and
                    // ".inverted." is inserted after the dependencyGraph prefix of the id. Finally
                    // it copies the label to the tooltip, switches the icon and refreshes.
                    inverted = invertModelBtn.getSelection();
                    part.getPersistedState().put("inverted", String.valueOf(inverted));
                    if (inverted) {
                        invertModelBtn.setImage(UiTools.getPNGImage("model-direct"));
                        invertModelBtn.setToolTipText(SWITCH_TO_DEPENDENCY_GRAPH);
                        part.setLabel(part.getLabel().replace(" " + DEPENDENCY_GRAPH, " " + IMPACT_ANALYSIS));
                        part.setElementId(part.getElementId().replace(
                                "com.tellenia.dv.gui.admin.studio.part.dependencyGraph.",
                                "com.tellenia.dv.gui.admin.studio.part.dependencyGraph.inverted."));
                    } else {
                        invertModelBtn.setImage(UiTools.getPNGImage("model-inverted"));
                        invertModelBtn.setToolTipText(SWITCH_TO_IMPACT_ANALYSIS);
                        part.setLabel(part.getLabel().replace(" " + IMPACT_ANALYSIS, " " + DEPENDENCY_GRAPH));
                        part.setElementId(part.getElementId().replace(
                                "com.tellenia.dv.gui.admin.studio.part.dependencyGraph.inverted.",
                                "com.tellenia.dv.gui.admin.studio.part.dependencyGraph."));
                    }
                    part.setTooltip(part.getLabel());
                    setPartIcon(inverted);
                    refresh(true);
                }
            });
        }
        searchField = new Text(searchPanel, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH | SWT.BORDER);

        UiTools.enableCtrlAfor(searchField);
        // Registers this part as the proposal provider, so proposals come from getProposals.
        UiTools.createContentAssistant(searchField, this);

        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The delayed listener filters the tree from the field text as it is edited.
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
                // Pressing the field's cancel icon arrives as a default selection with ICON_CANCEL
                // in detail and clears the tree filter.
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
                // Clears the text and applies the empty filter directly as well, rather than
                // waiting for the delayed modify listener.
                searchField.setText("");
                updateFilter("");
            }
        });

        Button refreshButton = new Button(searchPanel, SWT.NONE);
        refreshButton.setImage(UiTools.getPNGImage("reopen"));
        refreshButton.setToolTipText(
                "Refresh current view. This will re-read schema structure and display it.");
        refreshButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Refresh keeps the current filter, so a non-empty search text triggers an info
                // notification that a filter is still active.
                if (!searchField.getText().isEmpty()) {
                    notificationService.info(Notification.Info.FILTER_ENABLED);
                }
                refresh(true);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
    }
    /**
     * Points the part icon at the inverted or the direct graph image to match the current mode.
     */
    private void setPartIcon(boolean inverted) {
        if (inverted) {
            part.setIconURI("platform:/plugin/com.tellenia.dv.gui.admin.studio/icons/graph-inverted.png");
        } else {
            part.setIconURI("platform:/plugin/com.tellenia.dv.gui.admin.studio/icons/graph.png");
        }
    }

    protected void setExpanded(boolean expanded) {
        this.tree.setExpanded(expanded);
    }

    protected void updateFilter(String string) {
        this.tree.setFilter(string);
    }

    @Inject
    @Optional
    void backEndInitializedHandler(
            @UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
        if (mainForm.isDisposed()) {
            return;
        }
        UiTools.deepEnable(mainForm, initiazed);
        if (initiazed) {
            refresh(false);
        }
    }

    /**
     * Looks up the procedure by schema and simple name. If it is not found, it refreshes that
     * schema and retries once, and a second miss returns without creating a viewer. A procedure
     * whose schema is virtual gets a virtual viewer, otherwise a regular one. A new viewer is
     * built on every call. Back-end errors are reported in a dialog.
     */
    private void onProcedureSelected(String resourceName, SelectionAwareMenuManager dataSourceSchemaMenuManager,
            SchemaViewerSettings schemaViewerSettings) {
        try {
            String schemaName = JDBCUtils.getSchemaName(resourceName);
            String tableSimpleName = JDBCUtils.getTableSimpleName(resourceName);
            Table procedure = backEnd.getSchemaService().getProcedure(schemaName, tableSimpleName);
            if (procedure == null) {
                Schema schema = backEnd.getSchemaService().getSchema(schemaName);
                backEnd.getSchemaService().refreshSchema(schema);
                procedure = backEnd.getSchemaService().getProcedure(schemaName, tableSimpleName);
                if (procedure == null) {
                    return;
                }
            }
            selectionService.setSelection(procedure);
            if (backEnd.getSchemaService().getVirtualSchema(procedure.getSchemaName()) != null) {
                procedureDetailsViewer =
                        new VirtualProcedureDetailsViewer(detailsPanel, backEnd, selectionService,
                                dataSourceSchemaMenuManager, schemaViewerSettings);
            } else {
                procedureDetailsViewer =
                        new ProcedureDetailsViewer(detailsPanel, backEnd, selectionService,
                                dataSourceSchemaMenuManager, schemaViewerSettings);
            }
            UiTools.adjustPartBackground(mainForm, procedureDetailsViewer);
            procedureDetailsViewer.setInput(procedure);
        } catch (BackEndException e) {
            ExceptionUtils.handleException(e, "Error while generating the details panel.", () -> {
                return ServerVersion.getServerVersion(backEnd);
            });
        }
    }

    /**
     * Looks the name up as a virtual view, publishes it as the workbench selection, and reuses the
     * existing view viewer if there is one, only changing its input.
     */
    private void onViewSelected(String resourceName, SelectionAwareMenuManager dataSourceSchemaMenuManager,
            SchemaViewerSettings schemaViewerSettings) {
        try {
            Table view = backEnd.getSchemaService().getTable(JDBCUtils.getSchemaName(resourceName),
                    JDBCUtils.getTableSimpleName(resourceName), Table.Type.VIRTUAL_VIEW);
            selectionService.setSelection(view);
            if (viewDetailsViewer == null) {
                viewDetailsViewer = new VirtualViewDetailsViewer(detailsPanel, backEnd, selectionService,
                        dataSourceSchemaMenuManager, schemaViewerSettings);
            }
            viewDetailsViewer.setInput(view);
            UiTools.adjustPartBackground(mainForm, viewDetailsViewer);
        } catch (BackEndException e) {
            ExceptionUtils.handleException(e, "Error while generating the details panel.", () -> {
                return ServerVersion.getServerVersion(backEnd);
            });
        }
    }

    /**
     * Looks the name up as a table first and falls back to a source view. It reuses the table
     * viewer the same way the view branch does.
     */
    private void onTableSelected(String resourceName, SelectionAwareMenuManager dataSourceSchemaMenuManager,
            SchemaViewerSettings schemaViewerSettings) {
        try {
            Table table = backEnd.getSchemaService().getTable(JDBCUtils.getSchemaName(resourceName),
                    JDBCUtils.getTableSimpleName(resourceName), Table.Type.TABLE);
            if (table == null) {
                table = backEnd.getSchemaService().getTable(JDBCUtils.getSchemaName(resourceName),
                        JDBCUtils.getTableSimpleName(resourceName), Table.Type.SOURCE_VIEW);
            }
            selectionService.setSelection(table);
            if (tableDetailsViewer == null) {
                tableDetailsViewer = new TableDetailsViewer(detailsPanel, true, backEnd, selectionService,
                        dataSourceSchemaMenuManager, schemaViewerSettings);
            }
            tableDetailsViewer.setInput(table);
            UiTools.adjustPartBackground(mainForm, tableDetailsViewer);
        } catch (BackEndException e) {
            ExceptionUtils.handleException(e, "Error while generating the details panel.", () -> {
                return ServerVersion.getServerVersion(backEnd);
            });
        }
    }

    /**
     * Swaps the sash and the message label: the one not shown is hidden and excluded from the grid
     * so the other fills the part. A null message keeps the label's current text.
     */
    public void showTabMessage(boolean shgowMessage, String message) {
        if (message != null) {
            messageLabel.setText(message);
        }
        GridData layoutData = (GridData) mainForm.getLayoutData();
        layoutData.exclude = shgowMessage;
        mainForm.setVisible(!shgowMessage);

        layoutData = (GridData) messageLabel.getLayoutData();
        layoutData.exclude = !shgowMessage;
        messageLabel.setVisible(shgowMessage);

        parentComposite.layout();
    }

}
