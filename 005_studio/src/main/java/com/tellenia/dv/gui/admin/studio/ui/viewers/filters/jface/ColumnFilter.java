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
		// Hash uses only the display name, so subclasses whose equality ignores the name still
		// hash consistently only when equal filters share a name.
		return this.displayName.hashCode();
	}
	
	@Override
	public String toString() {
		return this.displayName;
	}
}
