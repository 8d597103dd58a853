package com.tellenia.dv.gui.admin.studio.ui.utils;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection of several columns, the column counterpart of TableList.
 */
public class ColumnList extends ArrayList<Column> implements List<Column> {

	private static final long serialVersionUID = 1L;

	public ColumnList() {
	}

	/**
	 * Starts the list with the one given column; the no-argument form starts empty.
	 */
	public ColumnList(Column column) {
		add(column);
	}
}
