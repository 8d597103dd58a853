package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

import java.util.Set;

public interface IColumnValuesProvider {

	/**
	 * Return this value if you want the given element to be shown without subjecting it to the filters.
	 * if (value == FORCE_SHOW_ITEM) then dont subject the rule to the filters
	 * but always display it
	 */
	public final static ColumnValue FORCE_SHOW_ITEM = 
		new ColumnValue("{gui-internal}com.tellenia.forceShowItemInColumnFiltering{/gui-internal}");
	
	/**
	 * If this comes back with FORCE_SHOW_ITEM (checked by object identity ==)
	 * show the element even if it doesnt match filter rules.
	 */
	public ColumnValue getColumnValue(Object element, int columnIndex);

	/**
	 * Used by the updater only when getColumnValue returned null for the same element and column.
	 */
	public Set<ColumnValue> getColumnMultiValue(Object element, int columnIndex);
}
