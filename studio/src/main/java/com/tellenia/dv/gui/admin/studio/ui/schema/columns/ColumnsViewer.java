/*
 * Shows a list of schema Column objects in a sortable, filterable table under a bold caption, with
 * a search field and a clean button above it. The constructor builds the caption, the search panel
 * and the table, then calls createColumnViewerColumns to add one table column per enabled setting.
 * Each of those columns gets a label provider and is wired to the shared ColumnsViewerComparator,
 * so clicking its header sorts the table. Typing in the search field updates the shared
 * TableViewerContainsSearchFilter and refreshes the table, while setFilter and setInput let a
 * caller set the phrase and the rows and then select the row whose name equals the phrase.
 * Selection changes are copied into the e4 selection service, and the popup menu created here is
 * filled by whatever SelectionAwareMenuManager is passed to setMenuManager.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.columns;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.handlers.datasources.SetRemarkDelegate;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.DescriptionEditingSupport;
import com.tellenia.dv.gui.admin.studio.ui.schema.KeyCopyActionListener;
import com.tellenia.dv.gui.admin.studio.ui.schema.OwnerEditingSupport;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableViewerContainsSearchFilter;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;

import java.util.List;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Callers work through the DomainViewer interface methods below, and getControl hands out the
 * inner table rather than this composite.
 */
public class ColumnsViewer extends Composite implements DomainViewer<Column> {

    protected Label columnLabel;
    protected TableViewer columnViewer;
    protected Text columnSearchField;
    /**
     * One filter instance is shared by the search field listeners, setFilter, isFilteringEnabled
     * and setInput, so they all see the same search text.
     */
    protected TableViewerContainsSearchFilter columnsSearchFilter = new TableViewerContainsSearchFilter();
    /**
     * A single comparator serves every column header, so the last clicked key and its direction
     * persist across clicks on different headers.
     */
    private ColumnsViewerComparator columnsComparator = new ColumnsViewerComparator();
    /**
     * Holds the relative width weights of the table columns and is the layout of the composite
     * that holds only the table.
     */
    private TableColumnLayout columnColumnLayout;
    /**
     * Created empty in the constructor; its items come from the menu manager passed to
     * setMenuManager.
     */
    private Menu menu;
    private SchemaViewerSettings settings;
    private SetRemarkDelegate setRemarkDelegate;
    private IBackEnd backend;

    /**
     * These indices are logical keys, not table positions: they choose the width weight in
     * createColumnViewerColumn and the sort property in ColumnsViewerComparator.compare. Because
     * most columns are optional, a column's position can differ from its index; with Type hidden,
     * Size is the second column but still sorts by COL_SIZE_INDEX. Each value must stay distinct,
     * since the comparator switches on them.
     */
    public static final int COL_NAME_INDEX = 0;

    public static final int COL_TYPE_INDEX = 1;

    public static final int COL_SIZE_INDEX = 2;

    public static final int COL_SCALE_INDEX = 3;

    public static final int COL_PRECISION_INDEX = 4;

    public static final int COL_NULLABLE_INDEX = 5;

    public static final int COL_DEFAULT_VAL_INDEX = 6;

    public static final int COL_DESCRIPTION_INDEX = 7;

    public static final int COL_ORIGINAL_DESCRIPTION_INDEX = 8;

    public static final int COL_RADIX_INDEX = 9;

    public static final int COL_CHAR_OCT_INDEX = 10;

    public static final int COL_ORDINAL_POS_INDEX = 11;

    public static final int COL_MIN_RANGE_INDEX = 12;

    public static final int COL_MAX_RANGE_INDEX = 13;

    public static final int COL_DIST_COUNT_INDEX = 14;

    public static final int COL_NULL_COUNT_INDEX = 15;

    public static final int COL_OWNER_INDEX = 16;

    /**
     * Builds the widgets top to bottom in a one-column grid: caption, search panel, then the table
     * container, so creation order is display order. The settings decide which optional columns
     * exist and are read when the columns are created here.
     */
    public ColumnsViewer(Composite parent, SchemaViewerSettings settings, final ESelectionService selectionService, SetRemarkDelegate setRemarkDelegate, IBackEnd backend) {
        super(parent, SWT.NONE);

        this.settings = settings;
        this.setRemarkDelegate = setRemarkDelegate;
        this.backend = backend;

        this.setLayout(UiTools.createZeroMarginGridLayout(1));

        columnLabel = new Label(this, SWT.NONE);
        // Only the first FontData entry is made bold and used for the caption font.
        final FontData[] fD = columnLabel.getFont().getFontData();
        fD[0].setStyle(SWT.BOLD);
        columnLabel.setFont(new Font(this.getDisplay(), fD[0]));
        columnLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createColumnsSearchPanel(this);

        final Composite innerContainer = new Composite(this, SWT.NONE);
        innerContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        // MULTI lets several Column rows be selected at once, and FULL_SELECTION highlights the
        // whole row.
        columnViewer = new TableViewer(innerContainer, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        columnViewer.setContentProvider(new ArrayContentProvider());
        UiTools.enableCtrlAfor(columnViewer);

        final Table table = columnViewer.getTable();

        // TableColumnLayout sizes the columns from the weights given in createColumnViewerColumn
        // and needs the table to be the only child of innerContainer.
        columnColumnLayout = new TableColumnLayout();
        innerContainer.setLayout(columnColumnLayout);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        // Without this, the getToolTipText overrides of the label providers would not be shown.
        ColumnViewerToolTipSupport.enableFor(columnViewer, ToolTip.NO_RECREATE);

        // Must run after columnColumnLayout is assigned, because createColumnViewerColumn
        // registers each column's weight with it.
        createColumnViewerColumns();

        // Rows appear only when the search filter accepts them, so every change of its text needs
        // a refresh to take effect.
        columnViewer.addFilter(columnsSearchFilter);
        // The copy key is Ctrl+C, or Command+C on a Mac, as chosen by selectKeyShortcutWhenMac,
        // and the listener works with the same selection service that is filled below.
        columnViewer.getTable().addKeyListener(new KeyCopyActionListener(selectionService, KeyBindingHandler.selectKeyShortcutWhenMac("ctrl+c", "command+c")));
        columnViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event){
                // Every selection change, including the programmatic one made in setInput, is
                // pushed to the e4 selection service so other parts see the selected Column
                // objects.
                SelectionUtils.copySelection(selectionService, (IStructuredSelection) event.getSelection());
            }
        });

        // The popup menu is created on the table's shell and attached to the table, so
        // right-clicking a row opens it.
        menu = new Menu(columnViewer.getControl().getShell(), SWT.POP_UP);
        columnViewer.getTable().setMenu(menu);
    }

    /**
     * Listeners are registered on the inner table viewer, so their events carry its selection of
     * Column elements.
     */
    @Override
    public void addDoubleClickListener(IDoubleClickListener listener) {
        columnViewer.addDoubleClickListener(listener);
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        columnViewer.addSelectionChangedListener(listener);
    }

    /**
     * Builds a two-column row with the stretching search field on the left and the clean button on
     * the right. The filter text can be changed in three ways here, and each one ends in a viewer
     * refresh.
     */
    private Composite createColumnsSearchPanel(Composite container) {
        final Composite searchPanel = new Composite(container, SWT.NONE);
        searchPanel.setLayout(UiTools.createZeroMarginGridLayout(2));
        searchPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        columnSearchField = new Text(searchPanel, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
        UiTools.enableCtrlAfor(columnSearchField);
        columnSearchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Each edit copies the whole field text into the filter and re-filters the table through
        // refresh.
        columnSearchField.addModifyListener(new DelayedModifyListener() {
            @Override
            public void onModifyText(ModifyEvent e) {
                columnsSearchFilter.setSearchText(columnSearchField.getText());
                columnViewer.refresh();
            }
        });
        columnSearchField.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // A default selection whose detail is ICON_CANCEL comes from the field's cancel
                // icon. Only the filter is reset here; this code does not change the field text.
                if (e.detail == SWT.ICON_CANCEL) {
                    columnsSearchFilter.setSearchText("");
                    columnViewer.refresh();
                }
            }
        });
        // The filter is reset directly here rather than left to the modify listener that setText
        // also triggers.
        final Button cleanBtn = new Button(searchPanel, SWT.NONE);
        cleanBtn.setImage(UiTools.getPNGImage("clean"));
        cleanBtn.setToolTipText("Clean filter");
        cleanBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                columnSearchField.setText("");
                columnsSearchFilter.setSearchText("");
                columnViewer.refresh();
            }
        });

        return searchPanel;
    }

    /**
     * Creates one table column and connects it to the shared layout, label provider and
     * comparator. columnIndex is the logical constant, and a header click later passes it to the
     * comparator. Name, Description and Original Description get weight 2 and the rest weight 1:
     * with Name, Type, Description and Owner shown, the weights are 2, 1, 2, 1, so Name takes 2 of
     * 6 parts, a third of the width.
     */
    private TableViewerColumn createColumnViewerColumn(int columnIndex, String title, String tooltip, ColumnLabelProvider columnLabelProvider) {
        final boolean wideColumn = columnIndex == COL_NAME_INDEX || columnIndex == COL_DESCRIPTION_INDEX || columnIndex == COL_ORIGINAL_DESCRIPTION_INDEX;

        final TableViewerColumn col = new TableViewerColumn(columnViewer, SWT.NONE);
        columnColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(wideColumn ? 2 : 1));
        col.getColumn().setAlignment(SWT.LEFT);
        col.getColumn().setText(title);
        col.getColumn().setToolTipText(tooltip);
        col.getColumn().setResizable(true);
        col.setLabelProvider(columnLabelProvider);
        col.getColumn().addSelectionListener(columnsComparator.getColumnSelectionAdapter(columnViewer, col.getColumn(), columnIndex));
        UiTools.setMinimumColumnWidth(col.getColumn());

        return col;
    }

    /**
     * Adds the columns in a fixed order that differs from the index order: Name first, then each
     * optional column whose setting is on, with the four cardinality columns before Description,
     * and Owner last. Only Name and Owner are created whatever the settings say. Every label
     * provider casts the element to Column, so the viewer's input must hold only Column objects.
     */
    protected void createColumnViewerColumns() {
        createColumnViewerColumn(COL_NAME_INDEX, "Name", "Name", new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // A non-null procedure parameter type is put before the name with a space, so type
                // OUT and name total show as "OUT total". The tooltip builds the same text.
                if (((Column) element).getProcedureParamType() != null) {
                    return ((Column) element).getProcedureParamType() + " " + ((Column) element).getName();
                }
                return ((Column) element).getName();
            }

            @Override
            public String getToolTipText(Object element) {
                if (((Column) element).getProcedureParamType() != null) {
                    return UiTools.wrapLine(((Column) element).getProcedureParamType() + " " + ((Column) element).getName());
                }
                return UiTools.wrapLine(((Column) element).getName());
            }
        });

        // Every optional column follows one pattern: its setting decides whether it is created,
        // and its label and tooltip show the same getter value, with the tooltip passed through
        // UiTools.wrapLine.
        if (settings.getShowTypeName()) {
            createColumnViewerColumn(COL_TYPE_INDEX, "Type", "Type", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getType();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getType());
                }
            });
        }
        if (settings.getShowMaxSize()) {
            createColumnViewerColumn(COL_SIZE_INDEX, "Size", "Size", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return String.valueOf(((Column) element).getColumnSize());
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(String.valueOf(((Column) element).getColumnSize()));
                }
            });
        }
        if (settings.getShowNumericScale()) {
            createColumnViewerColumn(COL_SCALE_INDEX, "Scale", "Scale", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getNumericScale();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getNumericScale());
                }
            });
        }
        if (settings.getShowPrecision()) {
            createColumnViewerColumn(COL_PRECISION_INDEX, "Precision", "Precision", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return String.valueOf(((Column) element).getPrecision());
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(String.valueOf(((Column) element).getPrecision()));
                }
            });
        }
        if (settings.getShowNullable()) {
            createColumnViewerColumn(COL_NULLABLE_INDEX, "Nullable", "Nullable", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getNullable();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getNullable());
                }
            });
        }
        if (settings.getShowColumnDefault()) {
            createColumnViewerColumn(COL_DEFAULT_VAL_INDEX, "Default value", "Default value", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getDefaultValue();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getDefaultValue());
                }
            });
        }
        // One setting controls all four columns: Minimal, Maximal, Distinct and Null.
        if (settings.getShowCardinality()) {
            createColumnViewerColumn(COL_MIN_RANGE_INDEX, "Minimal", "Minimal column value", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getMinRange();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getMinRange());
                }
            });
            createColumnViewerColumn(COL_MAX_RANGE_INDEX, "Maximal", "Maximal column value", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getMaxRange();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getMaxRange());
                }
            });
            createColumnViewerColumn(COL_DIST_COUNT_INDEX, "Distinct", "Distinct values count", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    long count = ((Column) element).getDistinctCount();
                    // A count of -1 or less gives null instead of a number, so the count is not
                    // shown as a value; a count of 0 still shows "0".
                    return count > -1 ? String.valueOf(count) : null;
                }

                @Override
                public String getToolTipText(Object element) {
                    long count = ((Column) element).getDistinctCount();
                    return count > -1 ? UiTools.wrapLine(String.valueOf(count)) : null;
                }
            });
            createColumnViewerColumn(COL_NULL_COUNT_INDEX, "Null", "Null values value", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    // Same rule as the Distinct column: a negative null count produces no text.
                    long count = ((Column) element).getNullCount();
                    return count > -1 ? String.valueOf(count) : null;
                }

                @Override
                public String getToolTipText(Object element) {
                    long count = ((Column) element).getNullCount();
                    return count > -1 ? UiTools.wrapLine(String.valueOf(count)) : null;
                }
            });
        }
        if (settings.getShowDescription()) {
            final TableViewerColumn col  = createColumnViewerColumn(COL_DESCRIPTION_INDEX, "Description", "Description", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getDescription();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getDescription());
                }
            });
            // Description is the only optional column that can be edited, and
            // DescriptionEditingSupport gets the viewer and the remark delegate passed to the
            // constructor.
            col.setEditingSupport(new DescriptionEditingSupport(columnViewer, setRemarkDelegate));
        }
        if (settings.getShowOriginalDescription()) {
            createColumnViewerColumn(COL_ORIGINAL_DESCRIPTION_INDEX, "Original Description", "Original Description", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getOriginalDescription();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getOriginalDescription());
                }
            });
        }
        if (settings.getShowRadix()) {
            createColumnViewerColumn(COL_RADIX_INDEX, "Radix", "Radix", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getNumericPrecisionRadix();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getNumericPrecisionRadix());
                }
            });
        }
        if (settings.getShowOctetLength()) {
            createColumnViewerColumn(COL_CHAR_OCT_INDEX, "CharOctetLength", "CharOctetLength", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getCharacterOctetLength();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getCharacterOctetLength());
                }
            });
        }
        if (settings.getShowOrdinalPosition()) {
            createColumnViewerColumn(COL_ORDINAL_POS_INDEX, "Position", "Position", new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((Column) element).getOrdinalPosition();
                }

                @Override
                public String getToolTipText(Object element) {
                    return UiTools.wrapLine(((Column) element).getOrdinalPosition());
                }
            });
        }

        // Owner is added regardless of settings and is read from the element's "owner" attribute
        // rather than from a dedicated getter. OwnerEditingSupport makes it editable using the
        // backend passed to the constructor.
        final TableViewerColumn col  = createColumnViewerColumn(COL_OWNER_INDEX, "Owner", "Owner", new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((Column) element).getAttribute("owner");
            }

            @Override
            public String getToolTipText(Object element) {
                return UiTools.wrapLine(((Column) element).getAttribute("owner"));
            }
        });
        col.setEditingSupport(new OwnerEditingSupport(columnViewer, backend));
    }

    /**
     * Returns the table, not this composite, so callers that focus or query the control work with
     * the table itself.
     */
    @Override
    public Control getControl() {
        return columnViewer.getControl();
    }

    @Override
    public boolean isFilteringEnabled() {
        return columnsSearchFilter.isFilteringEnabled();
    }

    public void setCaption(String caption) {
        columnLabel.setText(caption);
        // pack resizes the label to fit the new caption text.
        columnLabel.pack();
    }

    /**
     * Sets both the field and the filter but does not refresh, so the new phrase takes effect on
     * the next refresh, such as the one in setInput. Setting the field text also triggers the
     * field's modify listener.
     */
    @Override
    public void setFilter(String searchPhrase) {
        columnSearchField.setText(searchPhrase);
        columnsSearchFilter.setSearchText(searchPhrase);
    }

    /**
     * Replaces the rows and refreshes so that filtering and sorting apply. The name matching below
     * runs only while a search phrase is active.
     */
    @Override
    public void setInput(List<Column> input) {
        columnViewer.setInput(input);
        columnViewer.refresh();
        if (columnsSearchFilter.isFilteringEnabled()) {
            // select the column whose name matches the search text exactly
            int itemcount = 0;
            // getItems returns only the rows the filter kept, in displayed order, so itemcount is
            // the same index that getElementAt uses. Each match replaces the selection, so with
            // duplicate names the last matching row stays selected. Focus moves to the table
            // before selecting, and since reveal is false the row is not scrolled into view.
            for (final TableItem item : columnViewer.getTable().getItems()) {
                if (((Column) item.getData()).getName().equals(columnSearchField.getText())) {
                    columnViewer.getControl().setFocus();
                    columnViewer.setSelection(new StructuredSelection(columnViewer.getElementAt(itemcount)), false);
                }
                itemcount++;
            }
        }
    }

    /**
     * True once either the caption or the table has been disposed, letting callers skip updates to
     * a closed view.
     */
    public boolean isViewerDisposed() {
        return columnLabel.isDisposed() || columnViewer.getControl().isDisposed();
    }

    /**
     * Hands the popup menu to the manager, which fills it; a DatasourceSchemaMenuManager also
     * receives the table viewer.
     */
    @Override
    public void setMenuManager(SelectionAwareMenuManager menuManager) {
        menuManager.setMenu(menu);
        if (menuManager instanceof DatasourceSchemaMenuManager) {
            ((DatasourceSchemaMenuManager)menuManager).setRelatedViewer(columnViewer);
        }
    }

    /**
     * Every call throws UnsupportedOperationException; this viewer takes no refresh operation.
     */
    @Override
    public void setRefreshDelegate(ExceptionExecutable refreshOperation) {
        throw new UnsupportedOperationException();
    }
}
