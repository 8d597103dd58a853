/*
 * Matches cell values that equal a given string ignoring letter case, and builds one filter per
 * string from a collection.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class StringColumnFilter extends ColumnFilter {

	protected String valueToMatch;
	
	
	public static Set<ColumnFilter> fromCollection(Collection<String> strings) {
		Set<ColumnFilter> set = new LinkedHashSet<ColumnFilter>();
		for (String string : strings) {
			set.add(new StringColumnFilter(string));
		}
		return set;
	}
	
	
	public StringColumnFilter(String exactValueToMatch) {
		super(exactValueToMatch == null ? "" : exactValueToMatch);
		// Stored upper-cased, so "abc" matches a cell "ABC" and equals a filter made from "ABC"; a
		// null string becomes an empty one.
		this.valueToMatch = exactValueToMatch == null ? "" : exactValueToMatch.toUpperCase();
	}

	
	@Override
	public boolean accept(ColumnValue value) {
		// The cell string is upper-cased as well, so the comparison ignores case on both sides.
		return value == null ? false : valueToMatch.equals(value.getStringValue().toUpperCase());
	}

	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StringColumnFilter) {
			return valueToMatch.equals(((StringColumnFilter)obj).valueToMatch);
		}
		return false;
	}

	
}
