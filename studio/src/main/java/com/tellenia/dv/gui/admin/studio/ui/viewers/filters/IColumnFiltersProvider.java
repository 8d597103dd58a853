/*
 * Supplies each column's distinct filter values and the popup type used to edit them.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import java.util.Set;

public interface IColumnFiltersProvider<T> {
	public enum Type {CHECK, NONE, RADIO};
	public Set<T> getColumnFilters(int columnIndex);

	public Type getFilterType(int columnIndex);
}
