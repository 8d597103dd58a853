/*
 * Wraps a cell's value as a string for column filters, turning null into an empty string so
 * filters can call getStringValue without null checks.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ColumnValue {

	private String value;

	public static Set<ColumnValue> fromCollection(Collection<String> strings) {
		// A LinkedHashSet keeps the strings in input order.
		Set<ColumnValue> set = new LinkedHashSet<ColumnValue>();
		for (String string : strings) {
			set.add(new ColumnValue(string));
		}
		return set;
	}
	
	public ColumnValue(Long value) {
		this(String.valueOf(value));
	}
	
	public ColumnValue(String value) {
		this.value = value == null ? "" : value;
	}
	
	public String getStringValue() {
		return this.value;
	}
	
	

	@Override
	public String toString() {
		return getStringValue();
	}
	
}
