/*
 * Matches time cells by their age, the current clock minus the cell time in milliseconds, against
 * an inclusive range, and supplies preset sets for past and future windows. Because accept reads
 * the clock on each call, the same cell can pass or fail as time moves on.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

import java.util.LinkedHashSet;
import java.util.Set;

public class TimeColumnFilter extends ColumnFilter {

	public static long SECOND = 1000;
	public static long MINUTE = 60*SECOND;
	public static long HOUR = 60*MINUTE;
	public static long DAY = 24*HOUR;
	public static long WEEK = 7*DAY;
	
	protected long minAge, maxAge;
	
	public static Set<ColumnFilter> createStandardFutureTimeFilterSet() {
		Set<ColumnFilter> set = new LinkedHashSet<ColumnFilter>();
		// Future times give a negative age: a time 30 minutes ahead has age -1,800,000, which lies
		// in Next hour's range of -3,600,000 to 0.
		set.add(new TimeColumnFilter("Next hour",          -1*HOUR, 0));
		set.add(new TimeColumnFilter("Next 8 hours",    -8*HOUR, 0));
		set.add(new TimeColumnFilter("Next 24 hours",    -1*DAY, 0));
		set.add(new TimeColumnFilter("Next week",        -1*WEEK, 0));
		set.add(new TimeColumnFilter("Next 2 week",      -2*WEEK, 0));
		set.add(new TimeColumnFilter("Next 4 week",      -4*WEEK, 0));
		return set;
	}

	public static Set<ColumnFilter> createStandardPastTimeFilterSet() {
		Set<ColumnFilter> set = new LinkedHashSet<ColumnFilter>();
		// A time 30 minutes ago has age 1,800,000, inside Last hour's 0 to 3,600,000.
		set.add(new TimeColumnFilter("Last hour",          0, HOUR));
		set.add(new TimeColumnFilter("Last 8 hours",    0, HOUR*8));
		set.add(new TimeColumnFilter("Last 24 hours",    0, DAY));
		set.add(new TimeColumnFilter("Last week",        0, WEEK));
		set.add(new TimeColumnFilter("Last 2 week",      0, 2*WEEK));
		set.add(new TimeColumnFilter("Last 4 week",      0, 4*WEEK));
		return set;
	}

	
	
	public TimeColumnFilter(String displayName, long minAgeMS, long maxAgeMS) {
		super(displayName);
		this.minAge = minAgeMS;
		this.maxAge = maxAgeMS;
	}


	@Override
	public boolean accept(ColumnValue value) {
		// Only TimeColumnValue cells can match; any other value is rejected.
		if (value instanceof TimeColumnValue) {
			long age = System.currentTimeMillis() - ((TimeColumnValue) value).getTimeInMillis();
			if (minAge <= age && age <= maxAge) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}


	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TimeColumnFilter) {
			if (maxAge == ((TimeColumnFilter) obj).maxAge && minAge == ((TimeColumnFilter) obj).minAge) {
				return true;
			}
			return false;
		}
		return false;
	}

	
	
}
