/*
 * Builds the graph's popup menu anew on each show, choosing items by the type of the shared
 * selection. setMenu must be called first, because it registers the show listener that clears the
 * old items and calls onShowMenu. Sources get column select or deselect for a single table, plus
 * remove, duplicate and join items. Joins get a remove item, and any other selection gets only the
 * add-tables item. Each item hands the selection captured at show time to the actions object.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Join;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.OutputColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.Source;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.SourceColumn;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ViewBuilderMenuManager extends SelectionAwareMenuManager {

	@Inject private ViewBuilderActions actions;
	@Inject private ViewModel model;
	@Inject private ViewBuilderSelectionManager selectionManager;

	public ViewBuilderMenuManager() {

	}

	/**
	 * Sources are tested before joins. When neither type test passes, only the add-tables item is
	 * offered.
	 */
	public void onShowMenu() {
		if (selectionManager.isSelectionOfType(Source.class)) {
			final List<Source> sources = selectionManager.getTypedSelection(Source.class);
			createTablesMenu(sources);
		} else if (selectionManager.isSelectionOfType(Join.class)) {
			final List<Join> joins = selectionManager.getTypedSelection(Join.class);
			createRemoveJoinMenu(joins);
		} else {
			createGenericMenu();
		}
	}

	@Override
	public void onShowMenu(final Object selection) {
	}

	@Override
	public void setMenu(final Menu menu) {
		this.menu = menu;
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(final Event event) {
				// Runs on every show, so the items always match the selection at that moment.
				disposeElements();
				onShowMenu();
			}
		});
	}

	private void createAddTablesMenu() {
		MenuItem addItem = new MenuItem(menu, SWT.NONE);
		addItem.setText("Add tables or views");
		addItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event e) {
				actions.openAddTablesDialog();
			}
		});
	}

	private void createGenericMenu() {
		createAddTablesMenu();
	}

	private void createTablesMenu(final List<Source> sources) {
		// Selecting or deselecting columns only makes sense for exactly one table, so it is
		// offered only then.
		if(sources.size()==1) {
			createSelectDeselectColumnsMenu(sources);
			new MenuItem(menu,SWT.SEPARATOR);
		}
		MenuItem removeItem = new MenuItem(menu, SWT.NONE);
		removeItem.setText("Remove "+(sources.size()==1? "table" : "tables"));
		removeItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event e) {
				actions.removeSources(sources);
			}
		});
		removeItem = new MenuItem(menu, SWT.NONE);
		removeItem.setText("Duplicate "+(sources.size()==1? "table" : "tables"));
		removeItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event e) {
				actions.duplicateSources(sources);
			}
		});
		removeItem = new MenuItem(menu, SWT.NONE);
		removeItem.setText("Join tables");
		// Joining needs exactly two tables, and the first two selected elements become the join's
		// two sides.
		removeItem.setEnabled(sources.size()==2);
		removeItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event e) {
				actions.createJoin(sources.get(0), sources.get(1));
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		createAddTablesMenu();
	}

	private void createSelectDeselectColumnsMenu(final List<Source> tables) {
		final Source source = tables.get(0);
		final List<SourceColumn> selectedColumns = new ArrayList<>();
		// Collects the output columns that belong to this source. For example, a source with 5
		// columns of which 3 are in the view offers "Select all columns" and adds only the 2
		// missing ones. With all 5 in the view it offers "Deselect all columns" instead.
		for(OutputColumn columnDefinition : model.getColumns()) {
			if(source.getColumns().contains(columnDefinition.getColumn())) {
				selectedColumns.add(columnDefinition.getColumn());
			}
		}
		if(selectedColumns.size() == source.getColumns().size()) {
			//all selected
			MenuItem removeItem = new MenuItem(menu, SWT.NONE);
			removeItem.setText("Deselect all columns");
			removeItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event e) {
					actions.removeColumnDefinitionsByTableColumns(selectedColumns);
				}
			});
		} else {
			//not all selected
			final List<SourceColumn> columnsToSelect = new ArrayList<>(source.getColumns());
			columnsToSelect.removeAll(selectedColumns);
			MenuItem removeItem = new MenuItem(menu, SWT.NONE);
			removeItem.setText("Select all columns");
			removeItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event e) {
					actions.addColumns(columnsToSelect);
				}
			});
		}
	}

	private void createRemoveJoinMenu(final List<Join> joins) {
		MenuItem removeFilter = new MenuItem(menu, SWT.NONE);
		// The label uses "definition" for one join and "definitions" for several.
		removeFilter.setText("Remove join "+(joins.size() == 1 ? "definition" : "definitions"));
		removeFilter.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event e) {
				actions.removeJoins(joins);
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		createAddTablesMenu();
	}
}
