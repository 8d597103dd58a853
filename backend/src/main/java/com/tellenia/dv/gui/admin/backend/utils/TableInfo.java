package com.tellenia.dv.gui.admin.backend.utils;

import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Immutable snapshot of a table's full name and type, holding no reference to the table itself.
 */
public final class TableInfo {
	
	private final String fullName;
	
	private final Table.Type type;
	
	private TableInfo(String fullName, Table.Type type) {
		this.fullName = fullName;
		this.type = type;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public Table.Type getType() {
		return type;
	}
	
	/**
	 * @return new instance of {@link TableInfo} with the full name and type of the {@link Table}. Does not create a model link
	 */
	public static TableInfo from(Table table) {
		return new TableInfo(table.getFullName(), table.getType());
	}
	
	/**
	 * @param tables
	 * 		list of tables to be converted
	 * @return list of {@link TableInfo} for the given tables. 
	 * 		Does not create a model link
	 */
	public static List<TableInfo> from(List<Table> tables) {
		// A null list throws; the result keeps the input order.
		return tables.stream().map(TableInfo::from).collect(Collectors.toList());
	}
}
