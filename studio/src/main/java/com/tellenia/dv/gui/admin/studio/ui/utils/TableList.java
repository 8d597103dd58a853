/*
 * An ArrayList of schema Table objects, giving SelectionUtils a distinct type to publish for
 * multi-table selections.
 */
package com.tellenia.dv.gui.admin.studio.ui.utils;

import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TableList extends ArrayList<Table> implements List<Table> {

	private static final long serialVersionUID = 1L;
	
	public TableList() {
	}

	public TableList(Table table) {
		add(table);
	}

	public TableList(Collection<? extends Table> c) {
		super(c);
	}
}
