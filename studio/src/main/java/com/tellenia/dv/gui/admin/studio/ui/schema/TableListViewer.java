/*
 * Shows a list of Table objects in a sortable, filterable JFace table with a search bar above it
 * and a progress/header label on top. Search text flows from the text field, or from setFilter,
 * into the shared TableListCombinedFilter, and then refreshViewer re-applies filtering and
 * sorting. Icons and tooltips come from each table's type, its definition state and an optional
 * optimization map. That map, and both refresh operations behind the toolbar buttons, are injected
 * through setters after construction. The composite also serves as the content proposal provider
 * for its own search field, offering names from the viewer's input.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Definition;
import com.tellenia.dv.gui.admin.backend.Schemas.PublishedObjectsSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.ViewDefinition;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.handlers.datasources.SetRemarkDelegate;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.ProgressLabel;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the DomainViewer that callers feed with tables and as the proposal source for its
 * own search field, so proposals always come from the same list the viewer shows.
 */
public class TableListViewer extends Composite implements DomainViewer<Table>, IContentProposalProvider {

    private static Logger LOG = LoggerFactory.getLogger(TableListViewer.class);

    /**
     * Loaded once per class from the shared field decoration registry; the descriptor below wraps
     * it so applyInfoDecoration can lay it over any base icon.
     */
    private static Image INFO_DECORATION_ICON = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage();
    private static ImageDescriptor INFO_DECORATION_DESCRIPTOR = ImageDescriptor.createFromImage(INFO_DECORATION_ICON);

    protected TableViewer tableViewer;
    protected Text tableSearchField;
    protected ProgressLabel tableViewsLabel;
    private TableColumnLayout tableColumnLayout;

    /**
     * One comparator serves every column; each header listener passes it a column index that
     * selects what to sort by.
     */
    private TableViewerComparator tablesComparator = new TableViewerComparator();

    /**
     * Final because the constructor adds this exact instance to the viewer, and the search field,
     * clean button and setFilter all update it in place.
     */
    protected final TableListCombinedFilter tablesSearchFilter = new TableListCombinedFilter();

    private NotificationService notificationService;

    /**
     * Read only while the columns are built in the constructor, so the column set stays fixed for
     * the life of the viewer.
     */
    private boolean showOriginalDescription;

    private boolean showCardinalities;

    /**
     * Null until setRefreshDelegate is called; while null, the datasource refresh button does
     * nothing.
     */
    private ExceptionExecutable refreshDataSourceOperation;
    /**
     * Null until setRefreshCurrentViewOperation is called; while null, the refresh button only
     * shows the filter notice.
     */
    private ExceptionExecutable refreshCurrentViewOperation;

    private SetRemarkDelegate setRemarkDelegate;

    /**
     * Keyed by the table's full name wrapped in double quotes, e.g. full name a.orders gives the
     * key "a.orders" with the quotes included; when the map is null, icons and tooltips use only
     * type and definition state.
     */
    private Map<String, Optimization> optimizationsCacheByMatchDescriptor;

    private final IBackEnd backEnd;

    /**
     * Queried each time a name label is produced, so toggling full names in the part shows up on
     * the next refresh.
     */
    private final AbstractViewerPart part;

    /**
     * Tied to this composite, so images it creates are released when the composite is disposed.
     */
    private final LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), this);

    /**
     * Children are created in display order because the one-column grid layout stacks them: header
     * label, search panel, then the table container.
     */
    public TableListViewer(Composite parent, boolean showOriginalDescription, boolean showCardinalities, IEclipseContext context,
            ESelectionService selectionService, NotificationService notificationService, SetRemarkDelegate setRemarkDelegate, IBackEnd backEnd, AbstractViewerPart part) {
        super(parent, SWT.NONE);
        this.showOriginalDescription = showOriginalDescription;
        this.showCardinalities = showCardinalities;
        this.notificationService = notificationService;
        this.backEnd = backEnd;

        this.setLayoutData(new GridData(GridData.FILL_BOTH));
        this.setLayout(UiTools.createZeroMarginGridLayout(1));
        this.setRemarkDelegate = setRemarkDelegate;
        this.part = part;
        tableViewsLabel = new ProgressLabel(this);
        tableViewsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Built before tableViewer exists; its listeners touch tableViewer only when they fire,
        // and getProposals checks for a null viewer.
        createSearchTablePanel(this);

        // TableColumnLayout needs a composite whose only child is the table, so the table gets its
        // own inner container.
        Composite containerInner = new Composite(this, SWT.NONE);
        containerInner.setLayoutData(new GridData(GridData.FILL_BOTH));
        tableViewer = new TableViewer(containerInner, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

        UiTools.enableCtrlAfor(tableViewer);

        org.eclipse.swt.widgets.Table table = tableViewer.getTable();

        // Must be installed before createTableViewerColumns, which registers each column's weight
        // with this layout.
        tableColumnLayout = new TableColumnLayout();
        containerInner.setLayout(tableColumnLayout);

        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        createTableViewerColumns();

        ArrayContentProvider contentProvider = new ArrayContentProvider();
        tableViewer.setContentProvider(contentProvider);
        // Both the comparator and the filter are applied on every refresh, so the order and
        // visibility of rows follow the current search text and sort column.
        tableViewer.setComparator(tablesComparator);

        tableViewer.addFilter(tablesSearchFilter);

        // Copy binds to command+c on Mac and ctrl+c elsewhere.
        tableViewer.getTable().addKeyListener(new KeyCopyActionListener(selectionService, KeyBindingHandler.selectKeyShortcutWhenMac("ctrl+c",
                "command+c")));
    }

    /**
     * Lays out four cells in one row: a stretching search field, then the clean, refresh and
     * datasource refresh buttons.
     */
    protected Composite createSearchTablePanel(Composite container) {
        Composite searchPanel = new Composite(container, SWT.NONE);
        searchPanel.setLayout(UiTools.createZeroMarginGridLayout(4));
        searchPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        tableSearchField = new Text(searchPanel, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        UiTools.enableCtrlAfor(tableSearchField);
        tableSearchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Each change to the text updates the filter and refreshes the viewer from onModifyText.
        tableSearchField.addModifyListener(new DelayedModifyListener() {
            @Override
            public void onModifyText(ModifyEvent e) {
                tablesSearchFilter.setSearchText(tableSearchField.getText());
                refreshViewer();
            }
        });
        tableSearchField.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Clicking the cancel icon of a search-style field raises a default selection
                // whose detail is ICON_CANCEL; that click clears the filter.
                if (e.detail == SWT.ICON_CANCEL) {
                    tablesSearchFilter.setSearchText("");
                    refreshViewer();
                }
            }

        });

        // The button resets the field and also resets the filter directly, so its refresh does not
        // depend on the modify listener.
        Button cleanBtn = new Button(searchPanel, SWT.NONE);
        cleanBtn.setImage(UiTools.getPNGImage("clean"));
        cleanBtn.setToolTipText("Clean filter");
        cleanBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                tableSearchField.setText("");
                tablesSearchFilter.setSearchText("");
                refreshViewer();
            }
        });

        Button refreshButton = new Button(searchPanel, SWT.NONE);
        refreshButton.setImage(UiTools.getPNGImage("reopen"));
        refreshButton
                .setToolTipText("Refresh current view. This will just refresh the current view by re-reading the Schema structure and displaying it.");
        refreshButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Warns that an active filter may hide rows in the reloaded list before the
                // refresh runs.
                if (!tableSearchField.getText().isEmpty()) {
                    notificationService.info(Notification.Info.FILTER_ENABLED);
                }
                if (refreshCurrentViewOperation != null) {
                    try {
                        refreshCurrentViewOperation.run();
                    } catch (Exception ex) {
                        // errors of the refresh operation are ignored here
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // do nothing
            }
        });

        // Calls the operation injected through setRefreshDelegate, as opposed to the view-only
        // refresh operation above.
        Button dataSourceRefreshButton = new Button(searchPanel, SWT.NONE);
        dataSourceRefreshButton.setImage(UiTools.getPNGImage("datasource_refresh_16"));
        dataSourceRefreshButton
                .setToolTipText("Refresh the datasource. This reads again the full metadata from the datasource and it can be a quite expensive operation.");
        dataSourceRefreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!tableSearchField.getText().isEmpty()) {
                    notificationService.info(Notification.Info.FILTER_ENABLED);
                }

                if (refreshDataSourceOperation != null) {
                    try {
                        refreshDataSourceOperation.run();
                    } catch (Exception ex) {
                        // errors of the refresh operation are ignored here
                    }

                }
            }
        });

        // Proposals come from getProposals on this object, matched against the viewer's current
        // input.
        UiTools.createContentAssistant(tableSearchField, this);

        return searchPanel;
    }

    /**
     * Columns are Name, Description, optional Original Description, optional Cardinality and
     * Owner, with width weights 3, 3, 3, 1, 3; the sort indexes passed to the comparator are 0, 1,
     * 1, 2 and 3.
     */
    private void createTableViewerColumns() {
        TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
        tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(3));
        col.getColumn().setAlignment(SWT.LEFT);
        col.getColumn().setText("Name");
        col.getColumn().setToolTipText("Name");
        col.getColumn().setResizable(true);
        // Enabled once for the whole viewer so that every column's getToolTipText is shown.
        ColumnViewerToolTipSupport.enableFor(tableViewer, ToolTip.NO_RECREATE);
        col.setLabelProvider(new ColumnLabelProvider() {

            // Maps each base icon to its published-overlay copy, so one decorated image is made
            // per distinct base icon rather than one per row.
            Map<Image, Image> decoratedImgs = new HashMap<>();

            @Override
            public Image getImage(Object element) {
                Table table = (Table) element;

                Image img = TableListViewer.this.getTableIcon((Table) element);

                Table.Type type = table.getType();

                // Only these three types can be published, so only they go through the published
                // check; procedures and functions keep their plain icon.
                boolean supportPublish = (type == Table.Type.SOURCE_VIEW || type == Table.Type.TABLE || type == Table.Type.VIRTUAL_VIEW);

                return supportPublish ? decoratePublished(table, img, decoratedImgs) : img;
            }

            @Override
            public String getText(Object element) {
                Table t = (Table) element;

                return part.showFullNames() ? t.getFullName() : t.getName();
            }

            @Override
            public String getToolTipText(Object element) {
                return getTableTooltip((Table) element);
            }

            @Override
            public void dispose() {
                // Disposes only the overlay images this provider created; the base icons come from
                // UiTools and are left alone.
                decoratedImgs.values().forEach((icon) -> icon.dispose());
            }

        });
        col.getColumn().addSelectionListener(tablesComparator.getColumnSelectionAdapter(tableViewer, col.getColumn(), 0));
        UiTools.setMinimumColumnWidth(col.getColumn());

        col = new TableViewerColumn(tableViewer, SWT.NONE);
        tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(3));
        col.getColumn().setAlignment(SWT.LEFT);
        col.getColumn().setText("Description");
        col.getColumn().setToolTipText("Description");
        col.getColumn().setResizable(true);

        // Edits to the description go through setRemarkDelegate.
        col.setEditingSupport(new DescriptionEditingSupport(tableViewer, setRemarkDelegate));

        col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                return createDescriptionText((Table) element);
            }

            @Override
            public String getToolTipText(Object element) {
                // Wrapped so long descriptions show as several short tooltip lines.
                return UiTools.wrapLine(createDescriptionText((Table) element));
            }
        });

        col.getColumn().addSelectionListener(tablesComparator.getColumnSelectionAdapter(tableViewer, col.getColumn(), 1));
        UiTools.setMinimumColumnWidth(col.getColumn());

        if (showOriginalDescription) {
            col = new TableViewerColumn(tableViewer, SWT.NONE);
            tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(3));
            col.getColumn().setAlignment(SWT.LEFT);
            col.getColumn().setText("Original Description");
            col.getColumn().setToolTipText("Original Description");
            col.getColumn().setResizable(true);
            col.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Table) element).getOriginalDescription();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Table) element).getOriginalDescription());
                }
            });
            col.getColumn().addSelectionListener(tablesComparator.getColumnSelectionAdapter(tableViewer, col.getColumn(), 1));
            UiTools.setMinimumColumnWidth(col.getColumn());
        }

        if (showCardinalities) {
            col = new TableViewerColumn(tableViewer, SWT.NONE);
            tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
            col.getColumn().setAlignment(SWT.LEFT);
            col.getColumn().setText("Cardinality");
            col.getColumn().setToolTipText("Cardinality");
            col.getColumn().setResizable(true);
            col.setLabelProvider(new ColumnLabelProvider() {

                @Override
                public String getText(Object element) {
                    Table t = (Table) element;
                    // -1 marks an unknown cardinality and leaves the cell blank; any other value
                    // is shown in decimal, e.g. 1200 gives "1200".
                    return t.getCardinality() == -1 ? null : String.valueOf(t.getCardinality());
                }

                @Override
                public String getToolTipText(Object element) {
                    return getTableTooltip((Table) element);
                }
            });
            col.getColumn().addSelectionListener(tablesComparator.getColumnSelectionAdapter(tableViewer, col.getColumn(), 2));
            UiTools.setMinimumColumnWidth(col.getColumn());
        }

        col = new TableViewerColumn(tableViewer, SWT.NONE);
        tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(3));
        col.getColumn().setAlignment(SWT.LEFT);
        col.getColumn().setText("Owner");
        col.getColumn().setToolTipText("Owner");
        col.getColumn().setResizable(true);

        // Owner changes go through the back end.
        col.setEditingSupport(new OwnerEditingSupport(tableViewer, backEnd));

        col.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                Table t = (Table) element;
                // Read from the generic attribute map under the key "owner"; the tooltip shows the
                // same value.
                return t.getAttribute("owner");
            }

            @Override
            public String getToolTipText(Object element) {
                Table t = (Table) element;
                return t.getAttribute("owner");
            }
        });
        col.getColumn().addSelectionListener(tablesComparator.getColumnSelectionAdapter(tableViewer, col.getColumn(), 3));
        UiTools.setMinimumColumnWidth(col.getColumn());
    }

    /**
     * A failed definition replaces the description, e.g. reason "timeout" gives "Failed: timeout";
     * an empty description returns null so the cell stays blank.
     */
    private String createDescriptionText(Table t) {
        if (t.getDefinition() != null && t.getDefinition().getState() == Definition.State.FAILED) {
            return new StringBuilder("Failed: ").append(t.getDefinition().getFailureReason()).toString();
        }

        return t.getDescription().isEmpty() ? null : t.getDescription();
    }

    /**
     * Protected so subclasses can supply different icons; procedures and functions share one
     * failed icon.
     */
    protected Image getTableIcon(Table table) {
        switch (table.getType()) {
            case PROCEDURE:
                if (table.isFailed()) {
                    return UiTools.getPNGImage("storedprocedure-failed");
                } else {
                    return UiTools.getPNGImage("storedprocedure");
                }
            case FUNCTION:
                if (table.isFailed()) {
                    return UiTools.getPNGImage("storedprocedure-failed");
                } else {
                    return UiTools.getPNGImage("storedfunction");
                }
            case SOURCE_VIEW:
                return getOptimizationImage(table, "table-view");
            case TABLE:
                // The lowercased name must be optional dot-separated prefixes followed by
                // mat_table_, digits, _st and digits, e.g. "s.MAT_TABLE_12_ST3" matches; because
                // of *, the digit runs may be empty.
                if (table.getName().toLowerCase().matches("(.*\\.)*mat_table_[0-9]*_st[0-9]*")) {
                    return UiTools.getPNGImage("virtual-view-optimized");
                } else {
                    return getOptimizationImage(table, "table");
                }
            case VIRTUAL_VIEW:
                // The cast requires that a virtual view's definition is a ViewDefinition.
                ViewDefinition definition = (ViewDefinition) table.getDefinition();
                if (definition != null) {
                    if (definition.getState() == Definition.State.FAILED) {
                        return UiTools.getPNGImage("virtual-view-failed");
                    } else if (definition.getState() == Definition.State.WARNING || !definition.isSynced()) {
                        return UiTools.getPNGImage("virtual-view-warn");
                    }

                }
                return getOptimizationImage(table, "virtual-view");
            default:
                return UiTools.getPNGImage("table");
        }
    }

    /**
     * Asks the schema service on every call whether the table is published, then reuses the cached
     * overlay for that base icon. On a BackEndException it logs and returns the undecorated base
     * icon.
     */
    private Image decoratePublished(Table table, Image img, Map<Image, Image> decoratedImgs) {
        try {

            if (!PublishedObjectsSchema.published(backEnd.getSchemaService(), table)) {
                return img;
            }

            if (decoratedImgs.containsKey(img)) {
                return decoratedImgs.get(img);
            }

            Image decorationImage = UiTools.getPNGImage("web-data-shop-hover");
            ImageDescriptor decorationDesc = ImageDescriptor.createFromImage(decorationImage);

            Image decoratedImg = new DecorationOverlayIcon(img, decorationDesc, IDecoration.BOTTOM_LEFT).createImage();

            decoratedImgs.put(img, decoratedImg);

            return decoratedImg;
        } catch (BackEndException e) {
            LOG.error("Error happened during icon decoration for published object", e);
            return img;
        }
    }

    /**
     * Looks up the table by its quoted full name and picks an icon from the last replication state
     * and the enabled and materialized flags. A missing map, missing entry or other state gives
     * the base icon named by sourceName.
     */
    private Image getOptimizationImage(Table table, String sourceName) {

        if (optimizationsCacheByMatchDescriptor != null) {
            Optimization opt = optimizationsCacheByMatchDescriptor.get(new StringBuilder("\"").append(table.getFullName()).append("\"").toString());
            if (opt != null) {
                // With state OK: enabled and materialized gives the optimized icon, enabled and
                // not materialized gives the not-enabled icon, disabled and materialized gives the
                // base icon with an info overlay, and disabled and not materialized falls through
                // to the plain base icon.
                if (opt.getLastReplicationState() == Optimization.State.OK) {
                    if (opt.isEnabled() && opt.isMaterialized()) {
                        // Source views use the ds-view icon set; every other type here uses the
                        // virtual-view set.
                        if (table.getType() == Table.Type.SOURCE_VIEW) {
                            return UiTools.getPNGImage("ds-view-optimized");
                        } else {
                            return UiTools.getPNGImage("virtual-view-optimized");
                        }
                    } else if (opt.isEnabled() && !opt.isMaterialized()) {
                        if (table.getType() == Table.Type.SOURCE_VIEW) {
                            return UiTools.getPNGImage("ds-view-optimization-not-enabled");
                        } else {
                            return UiTools.getPNGImage("virtual-view-optimization-not-enabled");
                        }
                    } else if (!opt.isEnabled() && opt.isMaterialized()) {
                        return applyInfoDecoration(UiTools.getPNGImage(sourceName));
                    }
                } else if (opt.getLastReplicationState() == Optimization.State.FAILED) {
                    // With state FAILED, an enabled optimization shows the not-enabled icon and a
                    // disabled one shows the info-overlaid base icon, whatever the materialized
                    // flag.
                    if (opt.isEnabled()) {
                        if (table.getType() == Table.Type.SOURCE_VIEW) {
                            return UiTools.getPNGImage("ds-view-optimization-not-enabled");
                        } else {
                            return UiTools.getPNGImage("virtual-view-optimization-not-enabled");
                        }
                    } else {
                        return applyInfoDecoration(UiTools.getPNGImage(sourceName));
                    }
                }
            }
        }

        return UiTools.getPNGImage(sourceName);
    }

    /**
     * Each decorated image is created once per base image and kept by the viewer's resource
     * manager, which disposes it with the viewer.
     */
    private Image applyInfoDecoration(Image img) {
        // The info overlay sits bottom right and the published marker bottom left, so one icon can
        // carry both.
        DecorationOverlayIcon infoOverlay = new DecorationOverlayIcon(img, INFO_DECORATION_DESCRIPTOR, IDecoration.BOTTOM_RIGHT);
        return resources.createImage(infoOverlay);
    }

    /**
     * Starts from "<display name> '<name>'", e.g. "Table 'orders'" for a type whose display name
     * is Table, then returns the first message that applies in the checks below.
     */
    protected String getTableTooltip(Table table) {
        String tooltip = new StringBuilder(table.getType().getDisplayName()).append(" '").append(table.getName()).append("'").toString();
        String tableNameWithQuotes = new StringBuilder("\"").append(table.getFullName()).append("\"").toString();

        if (table.getType() == Table.Type.TABLE || table.getType() == Table.Type.SOURCE_VIEW) {
            // Here the whole lowercased name must match, with no dotted prefix allowed; matching
            // tables get a system-maintained warning instead of optimization details.
            if (table.getName().toLowerCase().matches("mat_table_[0-9]*_st[0-9]*")) {
                return new StringBuilder(tooltip)
                        .append(" is created and maintained by system. Please do not use or reference directly.")
                        .toString();

            } else if (optimizationsCacheByMatchDescriptor != null && optimizationsCacheByMatchDescriptor.containsKey(tableNameWithQuotes)) {
                Optimization optimization = optimizationsCacheByMatchDescriptor.get(tableNameWithQuotes);
                // An OK state that is neither enabled nor materialized returns nothing here and
                // ends in the plain wrapped tooltip at the bottom.
                if (optimization.getLastReplicationState() == Optimization.State.OK) {
                    if (optimization.isEnabled()) {
                        if (optimization.isMaterialized()) {
                            return new StringBuilder(tooltip).append(" has optimization enabled. The last materialization date is: ")
                                    .append(optimization.getLastReplication()).toString();
                        } else {
                            return new StringBuilder(tooltip)
                                    .append(" has optimization enabled, but no materialization exists in storage. Please run the materialization job to fix.")
                                    .toString();
                        }
                    } else {
                        if (optimization.isMaterialized()) {
                            return new StringBuilder(tooltip)
                                    .append(" has materializations in storage, but the optimization is not enabled. The last materialization date is: ")
                                    .append(optimization.getLastReplication()).toString();
                        }
                    }
                } else if (optimization.getLastReplicationState() == Optimization.State.FAILED) {
                    return new StringBuilder("Optimization for ").append(tooltip).append(" has failed with the reason: ")
                            .append(optimization.getLastReplicationStateComment()).toString();
                }
            }

        }

        // For virtual views a failed, warning or unsynced definition is reported before any
        // optimization message.
        if (table.getType() == Table.Type.VIRTUAL_VIEW) {
            ViewDefinition definition = (ViewDefinition) table.getDefinition();

            if (definition != null) {
                if (definition.getState() == Definition.State.FAILED) {
                    // The failure message names only the type, not the table.
                    return UiTools.wrapLine(new StringBuilder("Failed to load this ").append(table.getType().getDisplayName()).toString());
                } else if (definition.getState() == Definition.State.WARNING) {
                    return UiTools.wrapLine(new StringBuilder(table.getType().getDisplayName()).append(
                            " can be used, but the backing data source uses a stored copy of metadata").toString());
                } else if (!definition.isSynced()) {
                    // The unsync reason lists the changed resources, and a period is added after
                    // it.
                    return UiTools.wrapLine(new StringBuilder(tooltip)
                            .append(" is out of sync, because the structure of the following resource(s) has changed: ")
                            .append(definition.getUnsyncReason()).append(".").toString());
                }
            }

            // Same optimization messages as for tables and source views, reached only when the
            // definition is absent or healthy.
            if (optimizationsCacheByMatchDescriptor != null && optimizationsCacheByMatchDescriptor.containsKey(tableNameWithQuotes)) {
                Optimization optimization = optimizationsCacheByMatchDescriptor.get(tableNameWithQuotes);
                if (optimization.getLastReplicationState() == Optimization.State.OK) {
                    if (optimization.isEnabled()) {
                        if (optimization.isMaterialized()) {
                            return new StringBuilder(tooltip).append(" has optimization enabled. The last materialization date is: ")
                                    .append(optimization.getLastReplication()).toString();
                        } else {
                            return new StringBuilder(tooltip)
                                    .append(" has optimization enabled, but no materialization exists in storage. Please run the materialization job to fix.")
                                    .toString();
                        }
                    } else {
                        if (optimization.isMaterialized()) {
                            return new StringBuilder(tooltip)
                                    .append(" has materializations in storage, but the optimization is not enabled. The last materialization date is: ")
                                    .append(optimization.getLastReplication()).toString();
                        }
                    }
                } else if (optimization.getLastReplicationState() == Optimization.State.FAILED) {
                    return new StringBuilder("Optimization for ").append(tooltip).append(" has failed with the reason: ")
                            .append(optimization.getLastReplicationStateComment()).toString();
                }
            }
        } else if (table.getType() == Table.Type.PROCEDURE || table.getType() == Table.Type.FUNCTION) {
            // For procedures and functions the base text becomes a double-click hint, e.g. "Double
            // click on Procedure 'p' to generate corresponding procedure call in sql editor" when
            // the display name is Procedure.
            tooltip = new StringBuilder("Double click on ").append(tooltip).append(" to generate corresponding ")
                    .append(table.getType().getDisplayName().toLowerCase()).append(" call in sql editor").toString();
            Definition definition = table.getDefinition();
            if (definition != null) {
                if (definition.getState() == Definition.State.FAILED) {
                    return UiTools.wrapLine(new StringBuilder("Failed to load this ").append(table.getType().getDisplayName()).toString());
                } else if (definition.getState() == Definition.State.WARNING) {
                    return UiTools.wrapLine(new StringBuilder(table.getType().getDisplayName()).append(
                            " can be used, but the backing data source uses a stored copy of metadata").toString());
                }
            }
        }

        // Reached when no specific case returned; the text is wrapped into short tooltip lines.
        return UiTools.wrapLine(tooltip);
    }

    @Override
    public void addDoubleClickListener(IDoubleClickListener listener) {
        tableViewer.addDoubleClickListener(listener);

    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        tableViewer.addSelectionChangedListener(listener);
    }

    @Override
    public Control getControl() {
        return tableViewer.getTable();
    }

    @Override
    public boolean isFilteringEnabled() {
        return tablesSearchFilter.isFilteringEnabled();
    }

    @Override
    public void setFilter(String searchPhrase) {
        tableSearchField.setText(searchPhrase);
        tablesSearchFilter.setSearchText(tableSearchField.getText());
        refreshViewer();
    }

    @Override
    public void setInput(List<Table> input) {
        tableViewer.setInput(input);
        refreshViewer();
    }

    public void select(Table table) {
        tableViewer.setSelection(new StructuredSelection(table));
    }

    public void setHeader(String header) {
        tableViewsLabel.setLabel(header);
    }

    public void setRefreshing() {
        tableViewsLabel.setProgress();
    }

    @Override
    public void setMenuManager(SelectionAwareMenuManager menuManager) {
        Menu menu = new Menu(tableViewer.getControl().getShell(), SWT.POP_UP);
        tableViewer.getTable().setMenu(menu);
        menuManager.setMenu(menu);
        if (menuManager instanceof DatasourceSchemaMenuManager) {
            ((DatasourceSchemaMenuManager) menuManager).setRelatedViewer(tableViewer);
        }
    }

    /**
     * After filtering and sorting, an exact match selects the first visible row, e.g. typing a
     * table's exact name selects it; getElementAt(0) is null when no row is visible, and then
     * nothing is selected.
     */
    public void refreshViewer() {
        tableViewer.refresh();
        if (isFilteringEnabled() && tablesSearchFilter.isExactMatch() && tableViewer.getElementAt(0) != null) {
            tableViewer.setSelection(new StructuredSelection(tableViewer.getElementAt(0)));
        }
    }

    @Override
    public void setRefreshDelegate(ExceptionExecutable refreshOperation) {
        refreshDataSourceOperation = refreshOperation;
    }

    @Override
    public IContentProposal[] getProposals(String contents, int position) {

        // The viewer is still null while the search panel is being built, and a non-List input has
        // nothing to offer, so both give an empty array.
        if (tableViewer == null || !(tableViewer.getInput() instanceof List)) {
            return new IContentProposal[0];
        }
        List<?> input = (List<?>) tableViewer.getInput();
        List<IContentProposal> contentProposals = new ArrayList<>();

        for (Object element : input) {
            if (element instanceof Table) {
                Table table = (Table) element;
                if (table.getName().toLowerCase().contains(contents.toLowerCase())) {
                    contentProposals.add(new TableContentProposal(table));
                }
            }
        }

        return contentProposals.toArray(new IContentProposal[contentProposals.size()]);
    }

    /**
     * Stored by reference; label providers read it only when labels are recomputed, so icons and
     * tooltips change after the next refresh.
     */
    public void setOptimizationsCacheByMatchDescriptor(Map<String, Optimization> optimizationsCacheByMatchDescriptor) {
        this.optimizationsCacheByMatchDescriptor = optimizationsCacheByMatchDescriptor;
    }

    /**
     * Run by the refresh button, which ignores any exception it throws.
     */
    public void setRefreshCurrentViewOperation(ExceptionExecutable refreshCurrentViewOperation) {
        this.refreshCurrentViewOperation = refreshCurrentViewOperation;
    }

}
