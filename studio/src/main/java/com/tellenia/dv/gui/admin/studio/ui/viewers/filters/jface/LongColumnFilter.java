/*
 * Matches numeric cells against an inclusive min to max range and supplies ready-made range sets
 * for durations in milliseconds and for warning counts.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface;

import java.util.LinkedHashSet;
import java.util.Set;

public class LongColumnFilter extends ColumnFilter {

	protected long min, max;
	
	public static Set<ColumnFilter> createStandardDurationFilterSet() {
		Set<ColumnFilter> set = new LinkedHashSet<ColumnFilter>();
		// Bounds are inclusive at both ends, so 1000 ms falls in both 0.1-1 sec and 1-10 sec.
		set.add(new LongColumnFilter("0-100 ms",   0, 100));
		set.add(new LongColumnFilter("0.1-1 sec",   100, 1000));
		set.add(new LongColumnFilter("1-10 sec",   1000, 10000));
		set.add(new LongColumnFilter("10-60 sec", 10000, 60000));
		set.add(new LongColumnFilter(">1 min",    60000, Long.MAX_VALUE));
		
		return set;
	}

	public static Set<ColumnFilter> createWarningsFilterSet() {
		Set<ColumnFilter> set = new LinkedHashSet<ColumnFilter>();
		// Warnings takes counts of 1 or more; No warnings takes 0 and any negative count.
		set.add(new LongColumnFilter("Warnings",    1, Long.MAX_VALUE));
		set.add(new LongColumnFilter("No warnings", Long.MIN_VALUE, 0));
		
		return set;
	}
	
	
	public LongColumnFilter(String displayName, long min, long max) {
		super(displayName);
		this.min = min;
		this.max = max;
	}


	@Override
	public boolean accept(ColumnValue value) {
		// A LongColumnValue is compared by its stored long with no parsing.
		if (value instanceof LongColumnValue) {
			if (min <= ((LongColumnValue) value).getLong() && ((LongColumnValue) value).getLong() <= max) {
				return true;
			} else {
				return false;
			}
		}
		// Other values are parsed from their string; a non-numeric string such as "n/a", or a null
		// value, ends in the caught exception and returns false.
		try {
			Long longVal = Long.parseLong(value.getStringValue());
			if (min <= longVal && longVal <= max) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// not long value - do nothing
		}
		return false;
	}


	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LongColumnFilter) {
			// Equality uses only the bounds, not the display name.
			if (max == ((LongColumnFilter) obj).max && min == ((LongColumnFilter) obj).min) {
				return true;
			}
			return false;
		}
		return false;
	}

	
}
