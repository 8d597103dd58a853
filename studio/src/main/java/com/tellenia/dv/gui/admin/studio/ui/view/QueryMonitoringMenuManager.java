/*
 * Builds the right-click menu of the query monitoring table each time it is shown. Kill items
 * appear only when rows are selected, the copy item only when the clicked object is a running
 * query, and the plan and lineage items always. Plan, lineage and kill actions run commands
 * through the inherited command and handler services, and after a kill the view is refreshed.
 * setView must be called before the menu is first shown, since onShowMenu reads the selected
 * queries from the view.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu manager for Query Monitoring view
 */
public class QueryMonitoringMenuManager extends SelectionAwareMenuManager {

	private QueryMonitoringView view;

	@Override
	public void onShowMenu(Object selection) {
		// The kill items use the table's full selection from the view, while the copy item uses
		// the single object passed in.
		List<RunningQuery> selectedQueries = view.getSelectedQueries();

		if (selectedQueries.size() != 0) {
			createQueryMenu(selectedQueries);
		}

		if(selection instanceof RunningQuery) {
			createCopyQueryToClipBoardMenuItem((RunningQuery) selection);
		}

		createPlanMenu();
		createLineageMenu();
	}

	
	private void createPlanMenu() {
		MenuItem item = new MenuItem(menu, 0);
		item.setText("Show query plan");
		item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ParameterizedCommand command = commandService.createCommand(
																	"com.tellenia.dv.gui.admin.studio.cmd.openQueryPlanView", null);
					handlerService.executeHandler(command);
				}
		});
	}
	
	private void createLineageMenu() {
		MenuItem item = new MenuItem(menu, 0);
		item.setText("Show data lineage");
		item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ParameterizedCommand command = commandService.createCommand(
																	"com.tellenia.dv.gui.admin.studio.cmd.openDataLineageView", null);
					handlerService.executeHandler(command);
					
				}
		});
	}
	
	
	/**
	 * The SQL is read from the query object captured when the menu was built, not when the item is
	 * clicked.
	 */
	private void createCopyQueryToClipBoardMenuItem(RunningQuery selection) {
		MenuItem item = new MenuItem(menu, 0);
		item.setText("Copy SQL query to clipboard");
		item.setEnabled(true);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				UiTools.copyToClipBoard(selection.getSql());
			}
		});		
	}

	private void createQueryMenu(List<RunningQuery> queries) {
		// One selected query gives "Kill query", two or more give "Kill queries"; the same rule
		// names the session item below.
		String menuItemName = queries.size() > 1 ? "Kill queries" : "Kill query";

		// A kill is offered as a command only if every selected query is in running, parsing or
		// fetching state, compared without case; one finished query in the selection is enough to
		// fall to the branch without a command id.
		boolean canBeKilled = queries.stream()
			.allMatch(query ->
				"running".equalsIgnoreCase(query.getState()) ||
				"parsing".equalsIgnoreCase(query.getState()) ||
				"fetching".equalsIgnoreCase(query.getState()));

		if (canBeKilled) {
			// The Runnable is given to the base class along with the command id, and the view is
			// refreshed in it so killed queries drop out of the list; a failing refresh is
			// ignored.
			createHandledMenuItem(menuItemName, "com.tellenia.dv.gui.admin.studio.killQuery", new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						try {
				        	view.refresh();						
						} catch (Exception e) {
							// ignore
						}				
					}
				}
			});
		} else {
			createHandledMenuItem(menuItemName, null);
		}

		menuItemName = queries.size() > 1 ? "Kill sessions" : "Kill session";

		// Unlike the query kill, the session kill is built with its command regardless of the
		// queries' states.
		createHandledMenuItem(menuItemName, "com.tellenia.dv.gui.admin.studio.killSession", new Runnable() {
			@Override
		    public void run() {
		        if (view != null) {
		        	try {
		        		view.refresh();
					} catch (Exception e) {
						//ignore
					}
		        }
		    }
		});
	}

	public void setView(QueryMonitoringView view){
		this.view = view;
	}

}
