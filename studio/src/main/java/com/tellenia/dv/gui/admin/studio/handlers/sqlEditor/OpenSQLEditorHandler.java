/*
 * Opens SQL text in a SQL editor part, driven by optional string command parameters. With the
 * open-in-existing flag it reuses the non-detached SQL editor part with the greatest element id.
 * Otherwise, or when no such part exists, it creates a new part in the application's first window,
 * named from the custom name or the selection. A given query is then either appended, optionally
 * followed by the lineage view, or appended and run.
 */
package com.tellenia.dv.gui.admin.studio.handlers.sqlEditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Display;

public class OpenSQLEditorHandler extends AbstractSqlEditorHandler {
		
	@Inject private ESelectionService selectionService;
	
	@Execute
	public void execute(@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.query") String query, 
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.customname") String customName,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.showquery") String showString,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.showlineage") String showLineageStr,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.ignorestatementseparator") String ignoreStatementSeparatorStr,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.openStatementInExistingTab") String openInExistingPartString,
			@Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
		// A flag is set only when its text equals "true" ignoring case, so "TRUE" counts, while
		// null, "yes" or "1" do not.
		boolean show = showString != null && showString.equalsIgnoreCase(String.valueOf(true));
		boolean showLineage = showLineageStr != null && showLineageStr.equalsIgnoreCase(String.valueOf(true));
		boolean ignoreStatementSeparator = ignoreStatementSeparatorStr != null && ignoreStatementSeparatorStr.equalsIgnoreCase(String.valueOf(true));
		boolean openInExistingPart = openInExistingPartString != null && openInExistingPartString.equalsIgnoreCase(String.valueOf(true));
		// The name source is resolved before the part lookup, but it is used only when a new part
		// is created.
		Object newSelection = processSelection(selection, customName);
		SQLEditorPart part = null;
		if (openInExistingPart) {
			MPart mp = getLastOpenSQLEditorPart();
			if (mp != null) {
				part = (SQLEditorPart) mp.getObject();
				partService.activate(mp);
				partService.showPart(mp, EPartService.PartState.ACTIVATE);
			}
		}
		if (part == null) {
			// New parts always go into the application's first window, not necessarily the window
			// that is active.
			MWindow window = application.getChildren().get(0);
			part = (SQLEditorPart) createNewEditorPart(window, newSelection).getObject();
		}
		// Without a query, the handler only opens or shows the editor.
		if (query != null) {
			if (show) {
				// A statement separator follows the query unless the ignore flag was given.
				boolean appendStatementSeparator = !ignoreStatementSeparator;				
				part.appendQuery(query, appendStatementSeparator);
				if (showLineage) {
					// The copy is needed because part is reassigned above and is therefore not
					// effectively final, which a lambda requires.
					SQLEditorPart sqlPart = part;	
					// Lineage is shown asynchronously on the UI thread, after the current event
					// has finished.
					Display.getDefault().asyncExec( () -> sqlPart.showLineage());
				}
			} else {
				// When the show flag is not set, the query is appended and executed at once.
				part.appendAndRunQuery(query);
			}
		}
	}
	
    @CanExecute
    public boolean backEndInitialized(IBackEnd backEnd) {
    	return backEnd.isInitialized();
	}

	/**
	 * Checks in order. "IGNORE_CUSTOM_NAME" returns null, so the part gets a "new-N" name. Any
	 * other custom name is wrapped as a Presentable that returns it. Otherwise the injected
	 * selection, and then the selection service's current selection, are used if they are
	 * Presentable. If none applies, the result is null.
	 */
	private Object processSelection(Object selection, String customName) {		
		if ("IGNORE_CUSTOM_NAME".equals(customName)) {
			return null;
		} else if (customName != null) {
			return (Presentable) () -> customName;
		} else if (selection instanceof Presentable){
			return selection;
		}
		selection = selectionService.getSelection();
		if (selection instanceof Presentable) {
			return selection;
		}
		return null;
	}
	
	/**
	 * Keeps only SQL editor parts that are not detached, and returns null if none remain. The last
	 * opened part is chosen by plain String comparison of element ids, which is lexicographic
	 * rather than numeric.
	 */
	private MPart getLastOpenSQLEditorPart() {
		List<MPart> parts  = new ArrayList<MPart> (partService.getParts());
		parts.removeIf( p -> !UiTools.isSQLEditorPart(p) || isDetached(p));
		if (parts.isEmpty()) {
			return null;
		}
		MPart part = parts.get(0);
		for (MPart ip : parts) {
			boolean after = ip.getElementId().compareTo(part.getElementId())>0; // the part with the greatest element ID is taken as the last opened one
			if (after) {
				part = ip;
			}
		}
		return part;
	}
	
	/**
	 * A part counts as detached when its container's container is a window, as in the chain part,
	 * stack, window.
	 */
	private boolean isDetached(MPart part) {
		MUIElement partStackContainer = modelService.getContainer(part);
		MUIElement container = modelService.getContainer(partStackContainer);		
		return container instanceof MWindow;
	}	
}
