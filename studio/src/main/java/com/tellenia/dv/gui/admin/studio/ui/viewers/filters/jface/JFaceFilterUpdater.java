/*
 * Applies per-column filters to a JFace column viewer. The constructor attaches it to the viewer,
 * filter stores the latest map of column index to filter data and refreshes, and the viewer then
 * calls select for each element. An element passes only if every filtered column accepts it;
 * within a column, a full-text substring match or any one of the column's filters is enough. Cell
 * values come from the provider, either as one value or as a set of values.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.ColumnFilterData;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.IFilterUpdater;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class JFaceFilterUpdater extends ViewerFilter  implements IFilterUpdater<ColumnFilter>{

	private Map<Integer, ColumnFilterData<ColumnFilter>> columnFilters;
	private ColumnViewer viewer;
	private IColumnValuesProvider columnValuesProvider;
	private boolean ignoreCase;

	
	public JFaceFilterUpdater(ColumnViewer viewer, IColumnValuesProvider columnValuesProvider, boolean ignoreCase) {
		super();
		this.viewer = viewer;
		this.columnValuesProvider = columnValuesProvider;
		this.ignoreCase = ignoreCase;
		this.viewer.addFilter(this);
	}

	
	@Override
	public void filter(Map<Integer, ColumnFilterData<ColumnFilter>> columnFilters) {
		this.columnFilters = columnFilters;
		this.viewer.refresh();
	}

	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		
		// A null or empty map means no filtering, so every element shows.
		if (this.columnFilters == null || this.columnFilters.isEmpty()) {
			return true;
		}
		
		Set<Map.Entry<Integer, ColumnFilterData<ColumnFilter>>> filterSet = this.columnFilters.entrySet();
		for (Map.Entry<Integer, ColumnFilterData<ColumnFilter>> entry : filterSet) {
			
			ColumnValue columnValue = this.columnValuesProvider.getColumnValue(element, entry.getKey());
			// Identity check against the shared marker; a match shows the element at once,
			// skipping any later columns.
			if ( columnValue == IColumnValuesProvider.FORCE_SHOW_ITEM )
				return true;
			
			// When both single value and multi value are present, the multi value is ignored
			Set<ColumnValue> columnMultiValue = this.columnValuesProvider.getColumnMultiValue(element, entry.getKey());
			// The set is used only when the single value is null; if both are null, the
			// single-value accept below returns false and hides the element.
			if (columnValue == null && columnMultiValue != null) {
				if (!accept(columnMultiValue, entry.getValue())) {
					return false;
				}
			} else if (!accept(columnValue, entry.getValue())) {
				return false;
			}
		}

		return true;
	}


	private boolean accept(ColumnValue columnValue,	ColumnFilterData<ColumnFilter> columnFilterData
	) {
		
		if (columnValue == null)
		{
			return false;
		}
		// Full text is a substring test through contains, so with ignoreCase on, full text "err"
		// matches "ERROR"; a miss still lets the discrete filters try.
		if (columnFilterData.getFullText() != null) {
			//Special logic to early quit if full text match
			if (contains(columnValue.getStringValue(), columnFilterData.getFullText())) {
				return true;
			}
			//if we break here then the remaining filters cant be a full text one so just run through them
		}
		// An empty filter set with no full-text hit rejects the value.
		for (ColumnFilter filter : columnFilterData.getFilters()) {	
			if (filter.accept(columnValue)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean accept(Set<ColumnValue> columnMultiValue,
			ColumnFilterData<ColumnFilter> columnFilterData
	) {
		if (columnMultiValue == null)
		{
			return false;
		}
		// A multi-valued cell passes if any one of its values passes.
		for (ColumnValue columnValue : columnMultiValue) {
			if (accept(columnValue, columnFilterData)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean contains(String s1, String s2) {
		if (ignoreCase) {
			return s1.toUpperCase().contains(s2.toUpperCase());
		}
		return s1.contains(s2);
	}
	
}
