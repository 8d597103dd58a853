/*
 * Column value holding an instant in epoch milliseconds for TimeColumnFilter; a null Date is
 * stored as 0 both in the number and in its string form.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

import java.util.Date;

public class TimeColumnValue extends ColumnValue {

	private Long timeInMillis;
	
	public TimeColumnValue(Date date) {
		super(date == null ? "0" : String.valueOf(date.getTime()) );
		this.timeInMillis = date == null ? 0L : date.getTime();
	}


	public TimeColumnValue(Long timeInMillis) {
		super(timeInMillis.toString());
		this.timeInMillis = timeInMillis;
	}
	
	public Long getTimeInMillis() {
		return this.timeInMillis;
	}
}
