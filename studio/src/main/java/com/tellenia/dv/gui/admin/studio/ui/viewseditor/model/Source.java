/*
 * Represents a table placed in a view's FROM clause, with an optional alias. At construction it
 * wraps each given table column in a SourceColumn bound to this source. The alias is never null;
 * it is trimmed, and an empty alias means the table name is used. Column full names and join
 * labels read getNameInContext, so changing the alias changes them too.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

public class Source extends DomainBean {

	public static String ALIAS_PROPERTY = "alias";

	public static String NAME_PROPERTY = "name";

	private final Table table;
	// basic table column. List is assigned from constructor parameter
	private List<Column> tableColumns;
	// columns of this source, created from the table columns
	private final List<SourceColumn> columns;
	// alias assigned to FROM clause
	private String alias;

	public Source(Table table, List<Column> columns) {
		this(table, columns, new String());
	}

	public Source(Table table, List<Column> tableCols,  String alias) {
		this.table = table;
		this.tableColumns = tableCols;
		// A null alias becomes "", and an alias such as " c " is stored as "c".
		this.alias = (alias == null ? new String() : alias.trim());
		this.columns = new ArrayList<SourceColumn>();

		// The table must already be set because each SourceColumn checks that its column belongs
		// to source.getTable(). A column from another table throws IllegalArgumentException and
		// stops construction.
		for (Column col : tableCols) {
			this.columns.add(new SourceColumn(this, col));
		}
	}

	public List<Column> getTableColumns() {
		return tableColumns;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * By default this list is created from the list {@link #tableColumns}
	 */
	public List<SourceColumn> getColumns() {
		return columns;
	}

	public String getNameInContext() {
		return alias.isEmpty() ? table.getName() : alias;
	}

	public String getName() {
		return table.getName();
	}

	public Table getTable() {
		return table;
	}

	public void setAlias(String alias) {
		// The old alias is read before the assignment in the same argument list runs, so the event
		// gets the previous value and the new trimmed value, with null stored as "".
		firePropertyChange(new PropertyChangeEvent(this, ALIAS_PROPERTY, this.alias, this.alias = (alias == null ? new String() : alias.trim())));
	}

	public String sqlDefinition() {
		// With no alias this is only the escaped full table name; otherwise a space and the
		// escaped alias follow, as in a FROM item.
		return alias.isEmpty() ? JDBCUtils.escape(table.getFullName()) : new StringBuilder(String.valueOf(JDBCUtils.escape(table.getFullName()))).append(" ").append(JDBCUtils.escape(alias)).toString();
	}
	
	@Override
	public String toString() {
		return sqlDefinition();
	}

}
