/*
 * Paged result table for generic query results, where each row is a list of strings and the column
 * titles come from the result. Each new result passed to doDisplay rebuilds the table viewer
 * before the inherited display runs. createTableColumns builds one column per title, plus a
 * leading column that holds no data, and createTableViewer installs a lazy content provider. As
 * rows are fetched, that provider also updates the owning SQL editor view's query info bar with
 * warnings, completion state and, once no next page remains, the row count. Clicks on data column
 * headers are passed to the inherited sort handler.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.GenericPageableResult;
import com.tellenia.dv.gui.admin.backend.Queries.PageableResult;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipProvider;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.PageableLazyContentProvider;
import com.tellenia.dv.gui.admin.studio.ui.utils.PageableResultListViewer;
import com.tellenia.dv.gui.admin.studio.ui.view.RowNumberColumnLabelProvider;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

public class GenericPageableResultListViewer extends PageableResultListViewer<List<String>> {

    private static final int MINIMAL_ROW_NUMBER_COLUMN_WIDTH = 40;

    private boolean resizeColumns;
    private int minimalColumnWidth;
    private SQLEditorPartView view;

    public GenericPageableResultListViewer(Composite parent, IEclipseContext context, IBackEnd backEnd) {
        super(parent, context, backEnd);
    }

    /**
     * Only this constructor sets the view, so viewers built with the three-argument constructor
     * never touch an info bar.
     */
    public GenericPageableResultListViewer(Composite parent, IEclipseContext context, IBackEnd backEnd, SQLEditorPartView view) {
        super(parent, context, backEnd);
        this.view = view;
    }

    public void addLineageAction(Consumer<Integer> lineageAction){
        menuManager.setLineageAction(lineageAction);
    }

    @Override
    protected void doDisplay(PageableResult<List<String>> newResultList) {
        // The viewer is recreated for every result because column count and titles differ between
        // queries. It is created with a null limit size.
        this.createTableViewer(null);

        super.doDisplay(newResultList);
    }

    @Override
    protected void createTableColumns() {
        if (resultList != null) {
            List<String> columnTitiles = ((GenericPageableResult) resultList).getColumnTitiles();
            // Index 0 gets an empty title and no data, and each later column i shows row element i
            // - 1. This insert modifies the result's title list in place.
            columnTitiles.add(0, "");
            getResizeColumnParams(columnTitiles.size());
            for (int i= 0; i < columnTitiles.size(); i++) {
                final TableViewerColumn col = new TableViewerColumn(resultTableViewer, SWT.NONE);
                if( resizeColumns ) {
                    // Every column has weight 1. With resizing on, the minimum width is 40 for
                    // column 0 and the preference width (default 200) for data columns.
                    tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1, i == 0 ? MINIMAL_ROW_NUMBER_COLUMN_WIDTH : minimalColumnWidth));
                } else {
                    tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
                }
                // '&' is doubled so SWT shows it literally instead of as a mnemonic marker.
                col.getColumn().setText(columnTitiles.get(i).replace("&", "&&"));
                col.getColumn().setToolTipText(columnTitiles.get(i).replace("&", "&&"));
                final int index = i;
                col.setLabelProvider(new RowNumberColumnLabelProvider() {

                    @Override
                    public String getText(Object element) {
                        if (index == 0) {
                            return "";
                        } else {
                            @SuppressWarnings("unchecked")
                            List<String> row = (List<String>) element;
                            String string = row.get(index - 1);
                            // Long cells are cut for display: a 300-character value becomes its
                            // first 250 characters plus '...', 253 in all. Values of up to 255
                            // characters pass unchanged, and the tooltip below shows the full
                            // value.
                            string = string.length() > 255 ? string.substring(0, 250) + "..." : string;
                            return UiTools.fixNewLine(string);
                        }
                    }

                });
                UiTools.setMinimumColumnWidth(col.getColumn());
            }
        }
        ExtendedToolTipSupport.enableFor(resultTableViewer, new ExtendedToolTipProvider() {
            @Override
            public String getToolTip(ViewerCell cell) {
                if (cell.getElement() instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<String> row = (List<String>)cell.getElement();
                    // Column 0 holds no data, so it gets no tooltip; other columns shift by one
                    // into the row list.
                    if (cell.getColumnIndex() > 0)
                        return row.get(cell.getColumnIndex() - 1);
                    return null;
                }
                return null;
            }
        });
    }

    @Override
    protected void addSortListeners() {
        TableColumn [] columns = resultTable.getColumns();
        // Starts at 1 so column 0 never gets a sort listener. The handler receives the table
        // column index, which is one more than the row list index, and its answer decides whether
        // the click proceeds.
        for (int i = 1; i < columns.length; i++) {
            final int columnIndex = i;
            columns[i].addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (sortHandler != null && columnIndex>0) {
                        e.doit = sortHandler.handleSortEvent(GenericPageableResultListViewer.this.resultTableViewer.getTable().getSortDirection(), columnIndex);
                    }
                }
            });
        }
    }


    @Override
    protected void createTableViewer(Integer maxLimitSize) {
        super.createTableViewer(maxLimitSize);

        // Replaces the provider set by the inherited method, using this viewer's limit size and
        // backend. updateElement first does the normal lazy fetch and then refreshes the info bar.
        contentProvider = new PageableLazyContentProvider<List<String>>(this.maxLimitSize, backEnd) {
            @Override
            public void updateElement(int index) {
                super.updateElement(index);
                if(view != null && view.shouldCreateInfoBar()) {
                    boolean hasNextPage = resultList != null && resultList.hasNextPage();
                    // The row count is written only when the result reports no further page, that
                    // is, once the last page has been reached.
                    if(!hasNextPage) {
                        view.setRowCountToInfoBar();
                    }

                    view.getQueryInfoBar().setHasWarnings(resultList != null && resultList.hasWarnings());
                    view.getQueryInfoBar().showCompletedQueryState(hasNextPage);
                }
            }
        };
        resultTableViewer.setContentProvider(contentProvider);
    }

    /**
     * A result with more than 50 columns, counting the added leading column, forces minimum widths
     * even when the preference is off. When resizing is off, minimalColumnWidth keeps its previous
     * value and is not used.
     */
    private void getResizeColumnParams(int columnCount) {
        IEclipsePreferences store = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        resizeColumns = store.getBoolean("ui.sqleditor.resizecolumns", false) || columnCount > 50 ;
        if( resizeColumns ) {
            minimalColumnWidth = store.getInt("ui.sqleditor.columnwidth", 200);
        }
    }

}
