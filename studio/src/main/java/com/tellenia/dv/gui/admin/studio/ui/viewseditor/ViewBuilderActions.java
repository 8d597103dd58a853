/*
 * Carries out the view editor's operations on the shared view model: adding output columns,
 * creating joins through a clause dialog, loading chosen tables with their columns from the back
 * end, and removing or duplicating model items. Its back end, builder, context and model are
 * injected fields, so it has to be made by context injection after those objects are in the
 * context. Table loading runs inside UiTools.safeExecute with a failure message and a
 * server-version supplier. The model is updated only after all column lookups in the loop have
 * returned.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.SelectTablesDialog;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Join;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.OutputColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Source;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.SourceColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class ViewBuilderActions {
	@Inject
	private IBackEnd backEnd;
	@Inject
	private ViewBuilder builder;
	@Inject
	private IEclipseContext context;
	@Inject
	private ViewModel model;
	
	/**
	 * A new output column is built on each call, wrapping the given source column.
	 */
	public void addColumn(SourceColumn column) {
		model.addColumn(new OutputColumn(column));
	}
	
	public void addColumns(List<SourceColumn> columns) {
		List<OutputColumn> defs = new ArrayList<>();
		for (SourceColumn column : columns) {
			defs.add(new OutputColumn(column));
		}
		// All wrappers reach the model in a single call rather than one at a time.
		model.addColumns(defs);
	}
	
	public void createJoin(Source leftTable, Source rightTable) {
		// The details area switches to its joins page before the dialog opens.
		builder.goTo(ViewBuilder.Place.JOINS);
		Join join = new Join(leftTable, rightTable);
		JoinClauseDialog dialog = new JoinClauseDialog(Display.getCurrent().getActiveShell(), join.getCondition());
		// The join reaches the model only if the dialog is confirmed, and the dialog's clause
		// replaces the condition the new join started with. On cancel the join is dropped.
		if (dialog.open() == Window.OK) {
			join.setCondition(dialog.getClause());
			model.addJoin(join);
		}
	}
	
	public void createJoin(Source leftTable, SourceColumn leftCol, Source rightTable, SourceColumn rightCol) {
		builder.goTo(ViewBuilder.Place.JOINS);
		Join join = new Join(leftTable, rightTable);
		// This overload also hands the two chosen columns to the dialog.
		JoinClauseDialog dialog = new JoinClauseDialog(Display.getCurrent().getActiveShell(), join.getCondition(), leftCol, rightCol);
		if (dialog.open() == Window.OK) {
			join.setCondition(dialog.getClause());
			model.addJoin(join);
		}
	}
	
	public void openAddTablesDialog() {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// The dialog is made by injection, so it takes its dependencies from this editor's
				// context.
				final SelectTablesDialog selectTablesDialog = ContextInjectionFactory.make(SelectTablesDialog.class, context);
				int result = selectTablesDialog.open();
				if (result == Window.OK) {
					List<Table> selectedTables = selectTablesDialog.getSelectedTables();
					List<Source> sources = new ArrayList<>();
					for (Table table : selectedTables) {
						// There is one back-end call per selected table. An exception leaves the
						// loop before addAllSources, so none of the selected tables is added.
						List<Column> columns = backEnd.getSchemaService().getTableColumns(table);
						sources.add(new Source(table, columns));
					}
					model.addAllSources(sources);
				}
			}
		}, "Can`t add tables.", () -> ServerVersion.getServerVersion(backEnd));
	}
	
	public void addAllTables(List<Table> tables) {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				List<Source> sources = new ArrayList<>();
				for (Table table : tables) {
					// As above, a failure on any table leaves the model unchanged, because sources
					// are collected first and added together.
					sources.add(new Source(table, backEnd.getSchemaService().getTableColumns(table)));
				}
				model.addAllSources(sources);
			}
		}, "Can`t add tables.", () -> ServerVersion.getServerVersion(backEnd));
	}
	
	public void removeColumnDefinitionsByTableColumn(SourceColumn column) {
		List<OutputColumn> columnDefsToRemove = new ArrayList<>();
		for (OutputColumn columnDefinition : model.getColumns()) {
			// Matching uses equals on the source column, so every output column built from that
			// column is removed, including repeats.
			if (columnDefinition.getColumn().equals(column)) {
				columnDefsToRemove.add(columnDefinition);
			}
		}
		// An empty list is passed when nothing matches.
		model.removeColumn(columnDefsToRemove);
	}
	
	public void removeColumnDefinitionsByTableColumns(List<SourceColumn> columnsToRemove) {
		List<OutputColumn> columnDefsToRemove = new ArrayList<>();
		for (OutputColumn columnDefinition : model.getColumns()) {
			// contains compares with equals, so each output column whose source column is in the
			// list is removed.
			if (columnsToRemove.contains(columnDefinition.getColumn())) {
				columnDefsToRemove.add(columnDefinition);
			}
		}
		model.removeColumn(columnDefsToRemove);
	}
	
	/**
	 * This overload shares its name with the single-column method but takes output columns and
	 * removes them directly, with no lookup.
	 */
	public void removeColumnDefinitionsByTableColumn(List<OutputColumn> cols) {
		model.removeColumn(cols);
	}
	
	public void removeJoins(List<Join> joins) {
		// Joins are removed one by one, in list order.
		for (Join join : joins) {
			model.removeJoin(join);
		}
	}
	
	public void removeSources(List<Source> sources) {
		for (Source table : sources) {
			model.removeSource(table);
		}
	}
	
	public void duplicateSources(List<Source> sources) {
		for (Source source : sources) {
			// Each source is duplicated by the model, one call per source, in list order.
			model.duplicateSource(source);
		}
	}
	
	public List<VirtualSchema> getVirtualSchemas() throws BackEndException {
		return backEnd.getSchemaService().getVirtualSchemas();
	}
	
	public IBackEnd getBackEnd() {
		return backEnd;
	}
}
