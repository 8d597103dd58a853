/*
 * Shows running queries as a sortable table with nine columns, one per query property, with
 * tooltips and Ctrl+A support. Each column stores the server-side name it sorts by, and clicking a
 * header flips the direction, builds an order-by expression, stores it on the monitoring view's
 * filter and reloads. Sort state lives in the SWT table itself, so the next click reads the
 * direction left by the last one. setMonitoringView must be called before any header is clicked,
 * as sorting writes to that view's filter.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.backend.TypeUtils;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipProvider;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.PageableResultListViewer;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

public class QueryPageableResultListViewer extends PageableResultListViewer<RunningQuery> {
    /**
     * Data key under which each column keeps the name used in the order-by expression.
     */
    private static final String SQL_COL_NAME = "SQL_COL_NAME";
    private QueryMonitoringView monitoringView;
    
    public QueryPageableResultListViewer(Composite parent, IEclipseContext context, IBackEnd backEnd) {
        super(parent, context, backEnd);
    }
    
    /**
     * The given size limit is not used; the base viewer is always built with Integer.MAX_VALUE.
     */
    @Override
    protected void createTableViewer(Integer maxSizeLimit) {
        super.createTableViewer(Integer.MAX_VALUE);
        
        // Tooltips show the full cell text; the first column, the SQL text, is shown as SQL and
        // all others as plain text.
        ExtendedToolTipSupport.enableFor(resultTableViewer, new ExtendedToolTipProvider() {
            @Override
            public String getToolTip(ViewerCell cell) {
                return cell.getText();
            }
            
            @Override
            public TooltipContentType getContentType(ViewerCell cell) {
                return cell.getColumnIndex() == 0 ? TooltipContentType.SQL : TooltipContentType.TEXT;
            }
        });
        
        UiTools.enableCtrlAfor(resultTableViewer);
        // The base class's copy key listener is removed from the table control after Ctrl+A
        // support is added.
        resultTableViewer.getControl().removeKeyListener(copylistener);
    }
    
    @Override
    protected void createTableColumns() {
        // The graphics context is only used to measure header and date-sample text for fixed pixel
        // widths, and is disposed once all columns exist.
        GC gc = new GC(resultTableViewer.getTable().getDisplay());
        
        // Column order matters: the index given to each ColumnSelectionListener must match the
        // position the column is created at, because sorting looks the column up by that index.
        TableViewerColumn sqlViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn sqlColumn = sqlViewerColumn.getColumn();
        tableColumnLayout.setColumnData(sqlColumn, new ColumnWeightData(10));
        sqlColumn.setText("SQL query");
        sqlColumn.setToolTipText("SQL statement.");
        
        sqlViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                RunningQuery q = (RunningQuery) element;
                return UiTools.fixNewLine(q.getSql());
            }
        });
        sqlColumn.setData(SQL_COL_NAME, "query");
        sqlColumn.addSelectionListener(new ColumnSelectionListener(0));
        UiTools.setMinimumColumnWidth(sqlColumn);
        
        TableViewerColumn warningsViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn warningsColumn = warningsViewerColumn.getColumn();
        // Fixed width is the pixel width of the word "Warnings" plus 16 pixels of room.
        tableColumnLayout.setColumnData(warningsColumn, new ColumnPixelData(gc.textExtent("Warnings").x + 16));
        warningsColumn.setText("Warnings");
        warningsColumn.setAlignment(SWT.CENTER);
        warningsColumn.setToolTipText("Query execution warnings");

        warningsViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                RunningQuery q = (RunningQuery) element;
                return String.valueOf(q.getWarningsCount());
            }
        });
        warningsColumn.setData(SQL_COL_NAME, "warnings");
        warningsColumn.addSelectionListener(new ColumnSelectionListener(1));
        UiTools.setMinimumColumnWidth(warningsColumn);

        TableViewerColumn startedViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn startedColumn = startedViewerColumn.getColumn();
        // Sized to fit a sample date in the current format plus 16 pixels, so full timestamps are
        // not cut off.
        tableColumnLayout.setColumnData(startedColumn, new ColumnPixelData(gc.textExtent(DateFormatUtil.getDateFormatSample()).x + 16));
        startedColumn.setText("Started time");
        startedColumn.setToolTipText("Time when query was started");
       
        startedViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return DateFormatUtil.toShortDateTime(((RunningQuery)element).getStarted());                
            }
        });
        startedColumn.setData(SQL_COL_NAME, "startTime");
        startedColumn.addSelectionListener(new ColumnSelectionListener(2));
        UiTools.setMinimumColumnWidth(startedColumn);

        // endTime column
        TableViewerColumn finishedViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn finishedColumn = finishedViewerColumn.getColumn();
        tableColumnLayout.setColumnData(finishedColumn, new ColumnPixelData(gc.textExtent(DateFormatUtil.getDateFormatSample()).x + 16));
        finishedColumn.setText("Finished time");
        finishedColumn.setToolTipText("Time when query was finished");
       
        finishedViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Queries that have not finished have no end time and show an empty cell.
                if (((RunningQuery)element).getFinished() != null) {
                    return DateFormatUtil.toShortDateTime(((RunningQuery)element).getFinished());                
                }
                return "";
            }
        });
        finishedColumn.setData(SQL_COL_NAME, "endTime");
        finishedColumn.addSelectionListener(new ColumnSelectionListener(3));
        UiTools.setMinimumColumnWidth(finishedColumn);
        
        TableViewerColumn durationViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn durationColumn = durationViewerColumn.getColumn();
        tableColumnLayout.setColumnData(durationColumn, new ColumnWeightData(2));
        durationColumn.setText("Duration");
        durationColumn.setToolTipText("Duration of a query expressed as hours:minutes:seconds.milliseconds");

        durationViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Long duration = ((RunningQuery) element).getDuration();
                String hms = TypeUtils.milisecToHhMmSsFff(duration);

                // A null duration shows an empty cell; otherwise the value is shown as hours,
                // minutes, seconds and milliseconds.
                return duration == null ? "" : String.valueOf(hms);
            }
        });
        durationColumn.setData(SQL_COL_NAME, "duration");
        durationColumn.addSelectionListener(new ColumnSelectionListener(4));
        UiTools.setMinimumColumnWidth(durationColumn);

        TableViewerColumn stateViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn stateColumn = stateViewerColumn.getColumn();
        tableColumnLayout.setColumnData(stateColumn, new ColumnWeightData(3));
        stateColumn.setText("State");
        stateColumn.setToolTipText("State of the query.");

        stateViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((RunningQuery) element).getState();
            }
        });
        stateColumn.setData(SQL_COL_NAME, "state");
        stateColumn.addSelectionListener(new ColumnSelectionListener(5));
        UiTools.setMinimumColumnWidth(stateColumn);

        TableViewerColumn vdbViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn vdbColumn = vdbViewerColumn.getColumn();
        vdbColumn.setWidth(100);
        tableColumnLayout.setColumnData(vdbColumn, new ColumnWeightData(3));
        vdbColumn.setText("Virtual database");
        vdbColumn.setToolTipText("Virtual database in which the query was launched.");

        vdbViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((RunningQuery) element).getVdbName();
            }
        });
        vdbColumn.setData(SQL_COL_NAME, "vdbName");
        vdbColumn.addSelectionListener(new ColumnSelectionListener(6));

		// issuer column
		TableViewerColumn issuerViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);		
		TableColumn issuerColumn = issuerViewerColumn.getColumn();
        issuerColumn.setWidth(100);
		tableColumnLayout.setColumnData(issuerColumn, new ColumnWeightData(3));
		issuerColumn.setText("Issuer");
        issuerColumn.setToolTipText("User that launched the query.");

		issuerViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				RunningQuery q = (RunningQuery) element;
				// String.valueOf is used for the owner, so a null owner is shown as the text
				// "null".
				return String.valueOf(q.getOwner());
			}
		});
		issuerColumn.setData(SQL_COL_NAME, "issuer");
		issuerColumn.addSelectionListener(new ColumnSelectionListener(7));
		UiTools.setMinimumColumnWidth(issuerColumn);

        TableViewerColumn failureViewerColumn = new TableViewerColumn(resultTableViewer, SWT.NONE);
        TableColumn failureColumn = failureViewerColumn.getColumn();
        failureColumn.setWidth(100);
        tableColumnLayout.setColumnData(failureColumn, new ColumnWeightData(3));
        failureColumn.setText("Failure reason");
        failureColumn.setToolTipText("Failure reason");

        failureViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                RunningQuery q = (RunningQuery) element;
                return q.getFailureReason();
            }
        });
        failureColumn.setData(SQL_COL_NAME, "failureReason");
        failureColumn.addSelectionListener(new ColumnSelectionListener(8));
        UiTools.setMinimumColumnWidth(failureColumn);
        gc.dispose();
    }
    
    public void setMonitoringView(QueryMonitoringView monitoringView){
    	this.monitoringView = monitoringView;
    }
    
    /**
     * Sorts by the column at the fixed index given when the header was created.
     */
    private class ColumnSelectionListener extends SelectionAdapter {
        private int index;

        public ColumnSelectionListener(int index) {
            super();
            this.index = index;
        }
        
        @Override
        public void widgetSelected(SelectionEvent e) {
            setSortColumn(index);
        }
    }
    
    /**
     * Flips the current direction: if the table is ascending the new sort is descending, and in
     * any other state, including no sort yet, it becomes ascending, so the first click on a header
     * sorts up.
     */
    public void setSortColumn(int index) {
        setSortColumn(index, resultTableViewer.getTable().getSortDirection() == SWT.UP, true);
    }
    
    /**
     * The down flag picks both the arrow shown in the header and the SQL order; refresh false only
     * stores the order on the filter without reloading.
     */
    public void setSortColumn(int index,boolean down, boolean refresh) {
        TableColumn tableColumn = resultTableViewer.getTable().getColumn(index);
        String sortOrder;
        if (down) {
            resultTableViewer.getTable().setSortDirection(SWT.DOWN);
            sortOrder = "DESC";
        } else {
            resultTableViewer.getTable().setSortDirection(SWT.UP);
            sortOrder = "ASC";
        }

        String dbColumnName = (String) tableColumn.getData(SQL_COL_NAME);

        //building a simple expression
        String columnExpression = getColumnExpression(dbColumnName);
        // For example, sorting the warnings column descending gives "order by warningCount DESC
        // NULLS LAST".
        String expression = "order by " + columnExpression + " " + sortOrder;
        expression = appendExpressionSuffix(expression, dbColumnName, sortOrder);

        resultTableViewer.getTable().setSortColumn(tableColumn);
        // The order is kept on the same filter that column filters change, so a later filter
        // reload keeps this sort.
        monitoringView.getFilter().setOrder(expression);
        if(refresh) {
        	// Unlike a filter change, a sort reload passes false.
        	monitoringView.readQueries(false);
        }
    }

	/**
	 * Only the warnings column has a different name in the expression; every other column uses its
	 * stored name as is.
	 */
	private String getColumnExpression(String dbColumnName) {
		String columnExpression = dbColumnName;
        if ("warnings".equals(dbColumnName)) {
            columnExpression = "warningCount";
        }
		return columnExpression;
	}

	/**
	 * Warnings sorting adds a nulls rule so that queries without a warning count sit at the bottom
	 * when sorting down and at the top when sorting up; other columns get no suffix.
	 */
	private String appendExpressionSuffix(String expression, String dbColumnName, String sortOrder) {
        if ("warnings".equals(dbColumnName)) {
            String order = sortOrder;
            switch (order) {
            case "DESC":
                expression += " NULLS LAST";
                break;
            case "ASC":
                expression += " NULLS FIRST";
                break;
            }
        }
		return expression;
	}

    public interface RefreshActionDelegate {
        void onRefresh();
    }
}
