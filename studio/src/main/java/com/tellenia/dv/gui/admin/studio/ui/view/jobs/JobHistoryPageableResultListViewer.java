/*
 * Shows job run history as a paged table with one JobRun per row and nine columns.
 * createTableColumns builds each column with a label provider, a sort key stored under
 * SQL_COL_NAME and a header click listener. A header click goes to setSortColumn, which flips the
 * table's sort indicator, builds an "order by <key> ASC|DESC" clause, writes it into the owning
 * JobHistoryView's filter and asks that view to reread. setMonitoringView must be called before
 * any sort, because setSortColumn uses monitoringView without a null check. Cell tooltips repeat
 * the cell text and mark the details column as SQL.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.jobs;

import java.util.Map;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.JobRun;
import com.tellenia.dv.gui.admin.backend.TypeUtils;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.studio.handlers.jobs.JobUtil;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipProvider;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipProvider.TooltipContentType;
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

public class JobHistoryPageableResultListViewer extends PageableResultListViewer<JobRun>{
	
	/**
	 * Column indexes match the order in which createTableColumns creates the columns.
	 * setSortColumn passes them to Table.getColumn, so adding or reordering columns means
	 * renumbering these.
	 */
	public final static Integer JOBTYPE_COL = 0;
	public final static Integer SQL_STATEMENT_COL = 1;
	public final static Integer WARNINGS_COUNT = 2;
	public final static Integer OPT_ID_COL = 3;
	public final static Integer JOB_ID_COL = 4;
	public final static Integer START_TIME_COL = 5;
	public final static Integer END_TIME_COL = 6;
	public final static Integer DURATION_COL = 7;
	public final static Integer STATE_COL = 8;
	
	/**
	 * Sort key stored on the warnings column. getColumnExpression replaces it before it reaches
	 * the order clause.
	 */
	public static final String WARNINGS_COLUMN_NAME = "warnings";
	
	/**
	 * Key under which each TableColumn keeps its sort field name through setData.
	 */
	private final static String SQL_COL_NAME = "SQL_COL_NAME";
	/**
	 * Owning view that holds the filter and rereads the data. It stays null until
	 * setMonitoringView is called.
	 */
	private JobHistoryView monitoringView;
	
	public JobHistoryPageableResultListViewer(Composite parent,
			IEclipseContext context, IBackEnd backEnd) {
		super(parent, context, backEnd);
	}
	
	/**
	 * The caller's limit is ignored and Integer.MAX_VALUE is always passed to the base class. The
	 * table then gets tooltips and Ctrl+A, and the base class's copy key listener is detached from
	 * the table control.
	 */
	protected void createTableViewer(Integer maxSizeLimit) {
		super.createTableViewer(Integer.MAX_VALUE);
		ExtendedToolTipSupport.enableFor(this.resultTableViewer, new ToolTipProvider());
		
		UiTools.enableCtrlAfor(resultTableViewer);
		resultTableViewer.getControl().removeKeyListener(this.copylistener);
	}
	
	protected void createTableColumns(){
		// This GC is used only to measure text so the fixed pixel columns fit their content. It is
		// disposed at the end of this method.
		GC gc = new GC(resultTableViewer.getTable().getDisplay());
		
		TableViewerColumn jobTypeCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn jobTypeColumn = jobTypeCol.getColumn();
		jobTypeColumn.setWidth(100);
		// The layout width is the measured width of "cleanup" plus 24 pixels of padding.
		tableColumnLayout.setColumnData(jobTypeColumn, new ColumnPixelData(gc.textExtent("cleanup").x+24));
		jobTypeColumn.setText("Job type");
		jobTypeColumn.setToolTipText("Job type");
		
		jobTypeCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				JobRun j = (JobRun) element;
				return String.valueOf(j.getJobType());
			}
		});
		jobTypeColumn.setData(SQL_COL_NAME, "jobType");
		jobTypeColumn.addSelectionListener(new ColumnSelectionListener(JOBTYPE_COL));
		UiTools.setMinimumColumnWidth(jobTypeColumn);
		
		TableViewerColumn detailsCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn detailsColumn = detailsCol.getColumn();
		// A weight of 10, against 2 for Duration and 3 for Status, gives Details most of the width
		// left after the pixel-sized columns.
		tableColumnLayout.setColumnData(detailsColumn, new ColumnWeightData(10));
		detailsColumn.setText("Details");
		detailsColumn.setToolTipText("SQL script for SQL jobs and Replication jobs. Job description for other job types");
		
		detailsCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				JobRun j = (JobRun) element;
				// Copy-over job types, matched case-insensitively, keep a parsed description
				// inside the SQL command. When that description is non-empty, the cell shows
				// "description:", a line break and then the full command. Every other case shows
				// only the command. Both results go through fixNewLine.
				if ("copyOverSQL".equalsIgnoreCase(j.getJobType())
						|| "copyOverSourceTable".equalsIgnoreCase(j.getJobType())) {
					Map<String, String> jobDescription = JobUtil.parseCopyOverJobDescription(j
							.getSqlCommand());
					String description = jobDescription.get("description");
					if (description != null && !description.isEmpty()) {
						return UiTools.fixNewLine(description+":"+System.lineSeparator()+j.getSqlCommand());
					}

				}
				return UiTools.fixNewLine(j.getSqlCommand());
			}
		});
		detailsColumn.setData(SQL_COL_NAME, "details");
		detailsColumn.addSelectionListener(new ColumnSelectionListener(SQL_STATEMENT_COL));
		UiTools.setMinimumColumnWidth(detailsColumn);
		
		TableViewerColumn warningsCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn warningsColumn = warningsCol.getColumn();
		// Pixel columns are sized to their header text plus 16 pixels of padding.
		tableColumnLayout.setColumnData(warningsColumn, new ColumnPixelData(gc.textExtent("Warnings").x+16));
		warningsColumn.setText("Warnings");
		warningsColumn.setToolTipText("Job execution warnings");
		
		warningsCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				JobRun j = (JobRun) element;
				return String.valueOf(j.getWarningsCount());
			}
		});
		warningsColumn.setData(SQL_COL_NAME, WARNINGS_COLUMN_NAME);
		warningsColumn.addSelectionListener(new ColumnSelectionListener(WARNINGS_COUNT));
		UiTools.setMinimumColumnWidth(warningsColumn);
		
		TableViewerColumn optIdCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn optIdColumn = optIdCol.getColumn();
		tableColumnLayout.setColumnData(optIdColumn, new ColumnPixelData(gc.textExtent("Optimization ID").x+16));
		optIdColumn.setText("Optimization ID");
		optIdColumn.setToolTipText("Optimization identifier");
		
		optIdCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				return String.valueOf(((JobRun)element).getGroupId());
			}
		});
		optIdColumn.setData(SQL_COL_NAME, "groupId");
		optIdColumn.addSelectionListener(new ColumnSelectionListener(OPT_ID_COL));
		UiTools.setMinimumColumnWidth(optIdColumn);
		
		TableViewerColumn jobIdCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn jobIdColumn = jobIdCol.getColumn();
		tableColumnLayout.setColumnData(jobIdColumn, new ColumnPixelData(gc.textExtent("Job ID").x+16));
		jobIdColumn.setText("Job ID");
		jobIdColumn.setToolTipText("Job identifier");
		
		jobIdCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				return String.valueOf(((JobRun)element).getJobId());
			}
		});
		jobIdColumn.setData(SQL_COL_NAME, "jobId");
		jobIdColumn.addSelectionListener(new ColumnSelectionListener(JOB_ID_COL));
		UiTools.setMinimumColumnWidth(jobIdColumn);
		
		TableViewerColumn startTimeCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn startTimeColumn = startTimeCol.getColumn();
		// Both time columns are sized from a sample date string, so formatted timestamps fit.
		tableColumnLayout.setColumnData(startTimeColumn, new ColumnPixelData(gc.textExtent(DateFormatUtil.getDateFormatSample()).x+16));
		startTimeColumn.setText("Started time");
		startTimeColumn.setToolTipText("Time when job was started");
		
		startTimeCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				return DateFormatUtil.toShortDateTime(((JobRun)element).getStartTime());
			}
		});
		startTimeColumn.setData(SQL_COL_NAME, "startTime");
		startTimeColumn.addSelectionListener(new ColumnSelectionListener(START_TIME_COL));
		UiTools.setMinimumColumnWidth(startTimeColumn);
		
		TableViewerColumn endTimeCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn endTimeColumn = endTimeCol.getColumn();
		tableColumnLayout.setColumnData(endTimeColumn, new ColumnPixelData(gc.textExtent(DateFormatUtil.getDateFormatSample()).x+16));
		endTimeColumn.setText("Finished time");
		endTimeColumn.setToolTipText("Time when job was finished");
		
		endTimeCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				// A run with no end time shows an empty cell instead of a formatted date.
				if (((JobRun)element).getEndTime() != null) {
					return DateFormatUtil.toShortDateTime(((JobRun) element).getEndTime());
				}
				
				return "";
			}
		});
		endTimeColumn.setData(SQL_COL_NAME, "endTime");
		endTimeColumn.addSelectionListener(new ColumnSelectionListener(END_TIME_COL));
		UiTools.setMinimumColumnWidth(endTimeColumn);	
		
		
		TableViewerColumn durationCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn durationColumn = durationCol.getColumn();
		tableColumnLayout.setColumnData(durationColumn, new ColumnWeightData(2));
		durationColumn.setText("Duration ");
		durationColumn.setToolTipText("Duration of a query expressed as hours:minutes:seconds.milliseconds");
		
		durationCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				// A null duration shows an empty cell. Any other duration is shown in the
				// hours:minutes:seconds.milliseconds form named in the header tooltip.
				Long duration = ((JobRun)element).getDuration();
				String hms = TypeUtils.milisecToHhMmSsFff(duration);
				return duration == null ? "" : String.valueOf(hms);
			}
		});
		durationColumn.setData(SQL_COL_NAME, "duration");
		durationColumn.addSelectionListener(new ColumnSelectionListener(DURATION_COL));
		UiTools.setMinimumColumnWidth(durationColumn);
		
		
		TableViewerColumn statusCol = new TableViewerColumn(resultTableViewer, SWT.NONE);
		TableColumn statusColumn = statusCol.getColumn();
		tableColumnLayout.setColumnData(statusColumn, new ColumnWeightData(3));
		statusColumn.setText("Status");
		statusColumn.setToolTipText("Status of the job");
		
		statusCol.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				return ((JobRun)element).getStatus();
			}
		});
		statusColumn.setData(SQL_COL_NAME, "status");
		statusColumn.addSelectionListener(new ColumnSelectionListener(STATE_COL));
		UiTools.setMinimumColumnWidth(statusColumn);
		gc.dispose();
	}
	
	public interface RefreshActionDelegate {
		void onRefresh();
	}
	
	public void setMonitoringView(JobHistoryView monitoringView) {
		this.monitoringView = monitoringView;
	}
	
	/**
	 * Toggles the direction. If the table is currently SWT.UP, down is true and the next order is
	 * DESC. Any other state, including no sort yet, gives ASC. The view is always reread.
	 */
	public void setSortColumn(int index){
		setSortColumn(index, resultTableViewer.getTable().getSortDirection() == SWT.UP, true);
	}
	
	/**
	 * index must be a valid table column index. down selects DESC with the SWT.DOWN indicator, and
	 * false selects ASC with SWT.UP. For example, START_TIME_COL with down=true produces "order by
	 * startTime DESC". Passing refresh=false only stores the order in the filter, which the view
	 * uses during construction before any data is loaded.
	 */
	public void setSortColumn(int index, boolean down, boolean refresh){
		TableColumn tableColumn = resultTableViewer.getTable().getColumn(index);
		String dbColumnName;
		String sortOrder;
		if(down){
			resultTableViewer.getTable().setSortDirection(SWT.DOWN);
			sortOrder ="DESC";
		}else{
			resultTableViewer.getTable().setSortDirection(SWT.UP);
			sortOrder ="ASC";
		}
		dbColumnName = getColumnExpression(tableColumn);
		String orderString = new StringBuilder("order by ")
			.append(dbColumnName)
			.append(" ")
			.append(sortOrder)
			.toString();
		 
		resultTableViewer.getTable().setSortColumn(tableColumn);
		// This replaces any earlier order in the shared filter, so the next readJobRuns sorts on
		// the server side.
		monitoringView.getFilter().setOrder(orderString);
		if(refresh){
			monitoringView.readJobRuns();
		}
	}
	
	/**
	 * Binds one column's fixed index, so a click on that header toggles the sort on that column.
	 */
	private class ColumnSelectionListener extends SelectionAdapter{
		private int index;
		
		public ColumnSelectionListener(int index) {
			this.index = index;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			setSortColumn(index);
		}
	}
	
	/**
	 * Returns the key that createTableColumns stored on the column, with the single warnings
	 * rename applied.
	 */
	private String  getColumnExpression(TableColumn tableColumn){
		String dbColumnName = (String) tableColumn.getData(SQL_COL_NAME);
		// the warnings column is sorted by the server-side warning count field
		if(WARNINGS_COLUMN_NAME.equals(dbColumnName)){
			dbColumnName = "warningCount";
		}
		return dbColumnName;
	}
	
	/**
	 * Uses the full cell text as the tooltip, so long SQL or descriptions can still be read when
	 * the column truncates them.
	 */
	private class ToolTipProvider extends ExtendedToolTipProvider{

		@Override
		public String getToolTip(ViewerCell cell) {
			return cell.getText();
		}

		@Override
		public TooltipContentType getContentType(ViewerCell cell) {
			// Only the details column, at index 1, is shown as SQL. All other columns are shown as
			// plain text.
			return cell.getColumnIndex() == SQL_STATEMENT_COL ? TooltipContentType.SQL : TooltipContentType.TEXT;
		}
		
	}
}
