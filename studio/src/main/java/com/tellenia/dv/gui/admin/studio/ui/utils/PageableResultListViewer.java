/*
 * Shows a PageableResult in a virtual JFace table, with rows supplied by a lazy content provider
 * that is capped at a row limit. The constructor reads that limit from the instance preferences
 * and builds the table through createTableViewer, where subclasses add columns in
 * createTableColumns. display takes over a new result, disposes the old one and passes the query
 * to the menu manager. The table panel stays hidden until resizeColumns sizes the columns, wires
 * header clicks to the sort handler and shows it.
 */
package com.tellenia.dv.gui.admin.studio.ui.utils;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.PageableResult;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class PageableResultListViewer<T> extends Composite {

	/**
	 * resizeColumns packs columns to their content only when the table has this many columns or
	 * fewer.
	 */
	public static final int MAX_COLUMN_COUNT_TO_FIT_CONTENT = 50;
	protected PageableResult<T> resultList;
	protected Table resultTable;
	protected TableViewer resultTableViewer;
	protected TableColumnLayout tableColumnLayout;
	/**
	 * Row cap handed to the content provider; Integer.MAX_VALUE means no cap.
	 */
	protected int maxLimitSize = Integer.MAX_VALUE;

	private Composite panel;

	protected PageableLazyContentProvider<T> contentProvider;
	protected IPageableSortHandler sortHandler;

	private IEclipseContext context;

	protected IBackEnd backEnd;
	private String currentQuery;

	protected PageableResultListMenuManager menuManager;

	/**
	 * Reads menuManager only when the key is pressed, so it uses whichever manager the latest
	 * createTableViewer call built.
	 */
	protected KeyStrokeAdapter copylistener = new KeyStrokeAdapter(
			KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+c",
					"Command+c")) {
		@Override
		protected void onAction() {
			menuManager.copySelectedResultSetToClipBoard();
		};
	};

	public PageableResultListViewer(Composite parent, final IEclipseContext context, IBackEnd backEnd) {
		super(parent, SWT.NONE);
		this.context = context;
		this.backEnd = backEnd;
		
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        // The stored limit applies only while the flag is true, and the flag defaults to true;
        // with no stored limit the cap stays Integer.MAX_VALUE.
        if(prefs.getBoolean("ui.sqleditor.ismaxlimit", true)){
        	maxLimitSize = prefs.getInt("ui.sqleditor.maxlimit", Integer.MAX_VALUE);
	    }

		GridLayout glthis = new GridLayout(4, false);
		glthis.marginWidth = 0;
		glthis.marginHeight = 0;
		glthis.verticalSpacing = 0;
		glthis.horizontalSpacing = 0;

		this.setLayout(glthis);

		// Null keeps the limit just read from preferences.
		createTableViewer(null);

	}

	/**
	 * Does nothing when no result is shown. resultList is nulled before display(null) runs, so
	 * display does not dispose the same result a second time; currentQuery is kept.
	 */
	public void clear(){
		if (resultList != null) {
			resultList.dispose();
			resultList = null;
			display(null);
		}
	}
	
	
	@Override
	public void dispose() {
		if (resultList != null) {
			resultList.dispose();
			resultList = null;
		}
		super.dispose();
	}

	/**
	 * The viewer owns the shown result and disposes it when a new one arrives. A null result
	 * leaves the last query in the menu manager.
	 */
	public void display(PageableResult<T> newResultList) {
		if (resultList != null) {
			resultList.dispose();
		}
		this.resultList = newResultList;
		if (newResultList != null) {
			this.currentQuery = newResultList.getQuery();
		}

		menuManager.setCurrentQuery(currentQuery);
		doDisplay(newResultList);
	}

	protected void doDisplay(PageableResult<T> newResultList) {
		resultTableViewer.setInput(newResultList);

	}

	@Override
	public boolean setFocus() {
		return resultTable.setFocus();
	}

	/**
	 * Rebuilds the whole table area: disposing the old panel drops its table and columns, and the
	 * new content provider takes the current limit. A null argument keeps maxLimitSize as it is.
	 */
	protected void createTableViewer(Integer maxLimitSize) {
		if (maxLimitSize != null) {
			this.maxLimitSize = maxLimitSize;
		}

		if (panel != null) {
			panel.dispose();
		}
		panel = new Composite(this, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		resultTableViewer = new TableViewer(panel, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);

		tableColumnLayout = new TableColumnLayout();
		panel.setLayout(tableColumnLayout);

		contentProvider = new PageableLazyContentProvider<T>(this.maxLimitSize, backEnd);
		resultTableViewer.setContentProvider(contentProvider);
		resultTable = resultTableViewer.getTable();
		// Kept hidden until resizeColumns has sized the columns.
		panel.setVisible(false);
		resultTable.setHeaderVisible(true);
		resultTableViewer.setUseHashlookup(true);
		resultTable.setLinesVisible(true);

		// Subclasses build columns here, after resultTable and tableColumnLayout exist for the new
		// panel.
		createTableColumns();
		UiTools.enableVisibleCtrlAfor(resultTableViewer);

		menuManager = new PageableResultListMenuManager(resultTableViewer, panel, context, backEnd);
		resultTableViewer.getControl().addKeyListener(copylistener);
		// Carries the last query over to the new menu manager so a rebuild keeps it.
		menuManager.setCurrentQuery(currentQuery);
		
		layout();
	}

	protected  abstract void createTableColumns();
	
	/**
	 * When checked and a provider exists, the given limit is applied; otherwise the cap becomes
	 * Integer.MAX_VALUE. The given value and flag are saved either way: (500, false) leaves no cap
	 * but stores maxlimit 500 with ismaxlimit false, so the next constructor ignores 500.
	 */
	public void setMaxLimitSize(int maxLimitSize, boolean checked) {
		if (contentProvider != null && checked) {
			this.maxLimitSize = maxLimitSize;
			contentProvider.setMaxLimit(maxLimitSize);
		}else{
			this.maxLimitSize = Integer.MAX_VALUE;
			contentProvider.setMaxLimit(this.maxLimitSize);
		}

		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
		prefs.putInt("ui.sqleditor.maxlimit", maxLimitSize);
		prefs.putBoolean("ui.sqleditor.ismaxlimit", checked);
		
        try {
        	// Writes the node out so later viewers read these values in their constructors.
        	prefs.flush();
		} catch (Exception e) {
		}
	}

	public void resizeColumns() {
		// logic is that you'd pick one option of fit data to content/fit table
		// widget else set column size
		boolean fitToContent = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
				.getBoolean("ui.sqleditor.fitContent", false);
		boolean fitToTable = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
				.getBoolean("ui.sqleditor.fitTable", false);
		boolean resizeColumns = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
				.getBoolean("ui.sqleditor.resizecolumns", false);

		boolean canFitToContent = resultTable.getColumnCount() <= MAX_COLUMN_COUNT_TO_FIT_CONTENT;

		// Packs when the column count is at most 50 and either fitContent is set or none of the
		// three options is set, which is the default. With 60 columns nothing is packed; with only
		// fitTable set nothing is packed.
		if (canFitToContent && (fitToContent || (!fitToContent && !fitToTable && !resizeColumns))) {
			packColumnWidgets();
		}
		addSortListeners();
		panel.setVisible(true);
	}

	/**
	 * Each header click passes the table's current sort direction and the column's index to
	 * sortHandler, and the returned boolean goes into e.doit. With no handler set, the click is
	 * left as it is.
	 */
	protected void addSortListeners() {
		TableColumn[] columns = resultTable.getColumns();
	
		for (int i = 0; i < columns.length; i++) {
			final int columnIndex = i;
			columns[i].addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(sortHandler!=null){
						e.doit = sortHandler.handleSortEvent(
								resultTableViewer.getTable().getSortDirection(), columnIndex);
					}
				}
			});
		}
	
	}

	private void packColumnWidgets() {
		TableColumn[] columns = resultTable.getColumns();

		// Columns are packed from last to first. An ArrayIndexOutOfBoundsException from one
		// column's pack is caught, so the remaining columns still pack.
		ArrayUtils.reverse(columns);
		for (int i = 0; i < columns.length; i++) {
			final TableColumn column = columns[i];
			try {
				column.pack();
			} catch (ArrayIndexOutOfBoundsException e) {
			}

		}
	}

	public void setSortHandler(IPageableSortHandler sortHandler) {
		this.sortHandler = sortHandler;
		
	}
	/**
	 * Ignored when the direction is SWT.NONE or the index is negative; otherwise the table shows
	 * the sort indicator on that column and refreshes.
	 */
	public void setSortStatus(int sortDirection, int sortColumnIndex) {
		if( sortDirection!= SWT.NONE && sortColumnIndex>= 0){
			  resultTableViewer.getTable().setSortDirection(sortDirection);
			  resultTableViewer.getTable().setSortColumn(resultTableViewer.getTable().getColumn(sortColumnIndex));
			  resultTableViewer.refresh();
		 }
	}

	public void showPanel(boolean visible){
		panel.setVisible(visible);
		
	}
	
	public TableViewer getResultTableViewer() {
		return resultTableViewer;
	}
}
