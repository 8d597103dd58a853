/*
 * Column value that keeps its number as a long next to its string form, so LongColumnFilter can
 * skip parsing.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

public class LongColumnValue extends ColumnValue {

	private long value;
	
	public LongColumnValue(long value) {
		super(String.valueOf(value));
		this.value = value;
	}
	
	
	public long getLong() {
		return this.value;
	}
}
