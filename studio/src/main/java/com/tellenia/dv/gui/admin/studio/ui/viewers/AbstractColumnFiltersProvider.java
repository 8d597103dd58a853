/*
 * Shared helpers for column filter providers: they turn fixed strings or column values read from
 * the backend into sets of StringColumnFilter, in insertion order because LinkedHashSet is used.
 * Backend reads run through UiTools.safeExecute with a message and a server-version supplier. If
 * the read fails, addAll never runs, so any set returned afterwards is built from an empty
 * collection.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.ColumnFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.StringColumnFilter;

import java.util.LinkedHashSet;
import java.util.Set;

public class AbstractColumnFiltersProvider {

	public AbstractColumnFiltersProvider(IBackEnd backEnd) {
		this.backEnd = backEnd;
	}

	public IBackEnd getBackEnd() {
		return backEnd;
	}
	private final IBackEnd backEnd;

	/**
	 * Duplicate arguments collapse in the LinkedHashSet before conversion, and the order of the
	 * first occurrences is kept; for example ("A", "B", "A") yields filters for A then B.
	 */
	protected Set<ColumnFilter> createStringSet(String... values) {

		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (String string : values) {
			set.add(string);
		}
		return StringColumnFilter.fromCollection(set);
	}

	protected static final String CANT_RETRIEVE_VALUES = "Can`t retrieve distinct values for the column";
	
	/**
	 * The where argument is passed to getDistinctValues unchanged, and subclasses pass null here.
	 */
	protected Set<ColumnFilter> distinctValuesFilterFromBackEnd(final String table, final String column, final String where) {
		// Declared final so the anonymous ExceptionExecutable can fill it; the filters are built
		// only after safeExecute returns.
		final Set<String> set = new LinkedHashSet<String>();
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				set.addAll(getBackEnd().getDistinctValues(table, column, where));
			}
		},
		CANT_RETRIEVE_VALUES, ()-> ServerVersion.getServerVersion(backEnd)
		);

		return StringColumnFilter.fromCollection(set);
	}

}
