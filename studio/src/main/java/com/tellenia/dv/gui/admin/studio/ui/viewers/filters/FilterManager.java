/*
 * Keeps the active filter for each column index and links the header listener, the popup shells
 * and the filtering back end. openFilterShell picks the popup kind from the provider's filter
 * type. The shell reads the stored filter and distinct values back through getColumnFilter and
 * getColumnFilters. On apply or clear it calls setColumnFilter or removeColumnFilter, each of
 * which refreshes the header filter icons and then passes the whole map to the IFilterUpdater.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class FilterManager<T> {
	private ColumnViewer viewer;
	private IColumnFiltersProvider<T> columnFilterProvider;
	private IFilterUpdater<T> filterUpdater;
	/**
	 * Keyed by column index and holds only non-empty filters, since setColumnFilter sends null or
	 * empty data to removal.
	 */
	private final Map<Integer, ColumnFilterData<T>> columnFilter;

	public FilterManager(ColumnViewer viewer,
			IColumnFiltersProvider<T> distinctValuesProvider,
			IFilterUpdater<T> filterUpdater) {
		this.viewer = viewer;
		this.columnFilterProvider = distinctValuesProvider;
		this.filterUpdater = filterUpdater;
		columnFilter = new HashMap<Integer, ColumnFilterData<T>>();
	}

	public ColumnFilterData<T> getColumnFilter(int columnIndex) {
		return columnFilter.get(columnIndex);
	}

	public Set<T> getColumnFilters(int columnIndex) {
		return columnFilterProvider.getColumnFilters(columnIndex);
	}

	public void removeColumnFilter(int columnIndex) {
		columnFilter.remove(columnIndex);
		setColumnHeaderImages(columnFilter);
		// The updater always receives the same map object with every column's filter, not only the
		// changed column.
		filterUpdater.filter(columnFilter);
	}

	public void setColumnFilter(int columnIndex, ColumnFilterData<T> filter) {
		if (filter != null && !filter.isEmpty()) {
			columnFilter.put(columnIndex, filter);
			setColumnHeaderImages(columnFilter);
			filterUpdater.filter(columnFilter);
		} else {
			removeColumnFilter(columnIndex);
		}
	}

	/**
	 * Sets the filter icon on each column whose index is a key in the map and clears it on all
	 * others; a viewer control that is neither a Table nor a Tree throws.
	 */
	private void setColumnHeaderImages(Map<Integer, ColumnFilterData<T>> columnFilters) {
		Control control = viewer.getControl();
		if (control instanceof Table) {
			Table table = (Table) viewer.getControl();
			Set<Integer> filteredColumns = columnFilters.keySet();
			TableColumn[] columns = table.getColumns();
			for (int i = 0; i < columns.length; i++) {
				TableColumn tableColumn = columns[i];
				if (filteredColumns.contains(i)) {
					tableColumn.setImage(UiTools.getPNGImage("filter10"));
				} else {
					tableColumn.setImage(null);
				}
			}
		} else if(control instanceof Tree){
			Tree tree = (Tree) viewer.getControl();
			Set<Integer> filteredColumns = columnFilters.keySet();
			TreeColumn[] columns = tree.getColumns();
			for (int i = 0; i < columns.length; i++) {
				TreeColumn treeColumn = columns[i];
				if (filteredColumns.contains(i)) {
					treeColumn.setImage(UiTools.getPNGImage("filter10"));
				} else {
					treeColumn.setImage(null);
				}
			}
		}else{
			throw new UnsupportedOperationException(control.getClass().getName()+" is not supported.");
		}
	}

	protected void openFilterShell(Shell parentShell, int columnIndex, int x, int y) {
		// NONE, or any type without a case, falls to default, so no popup opens for that column.
		IColumnFiltersProvider.Type filterType = columnFilterProvider.getFilterType(columnIndex);
		switch (filterType) {
		case RADIO:
			new RadioGroupFilterShell<T>(parentShell, x, y, this,
					columnIndex).open();
			break;
		case CHECK:
			new CheckListFilterShell<T>(parentShell, x, y, this, columnIndex)
					.open();
			break;
		default:
			break;
		}
	}
}
