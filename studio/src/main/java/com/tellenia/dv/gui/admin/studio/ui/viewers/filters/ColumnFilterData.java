/*
 * Holds one column's filter as a set of exact values plus optional text; null values become an
 * empty set and empty text becomes null, so isEmpty reports data with neither.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

import java.util.Collections;
import java.util.Set;

public class ColumnFilterData<T> {

	private Set<T> exactValues;
	private String fullText;

	public ColumnFilterData(Set<T> exactValues, String fullText){
		this.exactValues = exactValues == null ? Collections.<T> emptySet()
				: exactValues;
		if (fullText != null)
			this.fullText = fullText.isEmpty() ? null : fullText;
		else
			this.fullText = fullText;
	}

	public Set<T> getFilters() {
		return exactValues;
	}
	
	/**
	 * Which element counts as first depends on the set's iteration order.
	 */
	public T getFirstFilter() {
		return (exactValues.isEmpty() ? null : exactValues.iterator().next());
	}

	public String getFullText() {
		return fullText;
	}

	public boolean isEmpty() {
		if ((fullText == null || fullText.isEmpty()) && exactValues.isEmpty())
			return true;
		return false;
	}

}
