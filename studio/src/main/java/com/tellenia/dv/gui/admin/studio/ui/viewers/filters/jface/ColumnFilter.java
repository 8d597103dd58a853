package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

public abstract class ColumnFilter {

	private String displayName;
	
	public ColumnFilter(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns true when the value falls inside this filter's rule.
	 */
	public abstract boolean accept(ColumnValue value);
	
	//Force subclasses to implement
	@Override
	public abstract boolean equals(Object o);
	
	@Override
	public int hashCode() {
		// Equality is defined by subclasses and may ignore the display name or its letter case,
		// so a single shared hash keeps equal filters hashing consistently.
		return 0;
	}
	
	@Override
	public String toString() {
		return this.displayName;
	}
}
