/*
 * Sends a selected table or table list into the inherited view-builder flow. A single table is
 * wrapped in a one-element list, so openBuilder always receives a non-null list here, unlike the
 * no-selection handler in the parent, which passes null.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;

public class OpenTablesInViewBuilderHandler extends OpenViewBuilderHandler{
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Table table,
    		IEclipseContext context) {
		List<Table> tables = new ArrayList<>();
		tables.add(table);
		openBuilder(context, tables);
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) TableList tables,
    		IEclipseContext context) {
		openBuilder(context, tables);
	}
}
