/*
 * Supplies the text and icons that a table figure shows for a view-model source. The title is
 * built from the alias and the name, the title icon is chosen by the underlying table's type, and
 * each column gets its simple name, one fixed icon and its type string.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Source;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.SourceColumn;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class SourceTableFigureProvider implements ITableFigureProvider<Source, SourceColumn> {

	/**
	 * This is a shared instance. The class has no fields, so one object can serve every figure.
	 */
	public static SourceTableFigureProvider INSTANCE = new SourceTableFigureProvider();

	@Override
	public String getTitle(Source table) {
		// With an empty alias only the name is shown. Otherwise the alias comes first and the name
		// follows in parentheses on a second line: alias "o" for table "orders" gives "o", then
		// "(orders)".
		if (table.getAlias().isEmpty())
			return table.getName();
		return table.getAlias() + "\r\n(" + table.getName() + ")";
	}

	@Override
	public Image getTitleImage(Source table) {
		switch (table.getTable().getType()) {
		case PROCEDURE:
			return UiTools.getPNGImage("storedprocedure"); //$NON-NLS-1$
		case FUNCTION:
			return UiTools.getPNGImage("storedfunction"); //$NON-NLS-1$
		case SOURCE_VIEW:
			return UiTools.getPNGImage("table-view"); //$NON-NLS-1$
		case TABLE:
			return UiTools.getPNGImage("table"); //$NON-NLS-1$
		case VIRTUAL_VIEW:
			return UiTools.getPNGImage("virtual-view"); //$NON-NLS-1$
		// Any table type not listed above gets no title icon.
		default:
			return null;
		}
	}

	@Override
	public List<SourceColumn> getColumns(Source table) {
		return table.getColumns();
	}

	@Override
	public String getColumnTitle(SourceColumn column) {
		return column.getSimpleName();
	}

	@Override
	public Image getColumnImage(SourceColumn column) {
		// Every column gets the same icon, whatever its key status.
		return UiTools.getPNGImage("notkey");
	}

	@Override
	public String getColumnType(SourceColumn column) {
		return column.getType();
	}

}
