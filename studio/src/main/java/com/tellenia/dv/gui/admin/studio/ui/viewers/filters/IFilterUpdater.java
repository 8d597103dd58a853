/*
 * Receives the full map of column filters whenever any column's filter changes.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import java.util.Map;

public interface IFilterUpdater<T> {
	void filter(Map<Integer, ColumnFilterData<T>> columnFilter);
}
