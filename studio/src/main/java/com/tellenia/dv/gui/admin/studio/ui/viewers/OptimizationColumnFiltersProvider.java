/*
 * Supplies the filter choices for each column of the optimization viewer. The strings match those
 * produced by OptimizationColumnValuesProvider, so a chosen filter can be compared with a row's
 * values.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.IColumnFiltersProvider;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.ColumnFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.StringColumnFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.TimeColumnFilter;

import java.util.LinkedHashSet;
import java.util.Set;

final class OptimizationColumnFiltersProvider extends AbstractColumnFiltersProvider implements IColumnFiltersProvider<ColumnFilter> {

	public OptimizationColumnFiltersProvider(IBackEnd backEnd) {
		super(backEnd);
	}

	@Override
	public Set<ColumnFilter> getColumnFilters(int columnIndex) {
		// Indices 0 to 8 follow the column order of the values provider, and any other index gets
		// null.
		switch(columnIndex) {
		// The choices for this column are the distinct values loaded from the back end rather than
		// a fixed list.
		case 0: return distinctValuesFilterFromBackEnd("RecommendedOptimizations", "MatchDescriptor", null);
		case 1: return createStringSet("Has new indexes", "No new indexes");
		case 2:
			// A LinkedHashSet keeps the priority names in enum declaration order.
			Set<ColumnFilter> set = new LinkedHashSet<>();
			for (Optimization.Priority priority : Optimization.Priority.values()) {
				set.add(new StringColumnFilter(priority.name()));
			}
			return set;
		case 3: return createStringSet("Applied", "Enabled", "Not enabled");
		case 4: return createStringSet("Running", "Failed", "Has warnings", "OK");
		case 5: return createStringSet("Visible", "Hidden");
		case 6: 
			Optimization.MaterializationType[] values = Optimization.MaterializationType.values();
			Set<String> set2 = new LinkedHashSet<>();
			for(Optimization.MaterializationType type : values) {
				set2.add(type.name());
			}
			return StringColumnFilter.fromCollection(set2);
		case 7: return TimeColumnFilter.createStandardPastTimeFilterSet();
		case 8: return TimeColumnFilter.createStandardPastTimeFilterSet();
		}
		return null;
	}


	@Override
	public Type getFilterType(int colIndex) {
		// Columns 6 and 7 allow one choice at a time, and every other column allows several.
		if(colIndex == 6 || colIndex == 7) {
			return Type.RADIO;
		}
		return Type.CHECK;
	}

}
