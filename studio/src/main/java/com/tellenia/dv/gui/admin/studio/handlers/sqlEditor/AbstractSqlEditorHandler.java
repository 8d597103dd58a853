/*
 * Creates, names and shows new SQL editor parts for the handler subclasses, which share the
 * injected part, application and model services. createNewEditorPart activates the window context
 * if the application has none active, then looks up the editor stack in the window's top-level
 * window. It creates a part from the SQL editor descriptor, gives it a generated element id, a
 * label and a tooltip, adds it to that stack, and activates and shows it. The label is the
 * selection's presentation, or else the first "new-N" label not used by any part tagged SQLEDITOR.
 */
package com.tellenia.dv.gui.admin.studio.handlers.sqlEditor;

import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class AbstractSqlEditorHandler {
	
	private static final String SQLEDITOR = "SQLEDITOR";
	private static final String NEW = "new-";
	
	@Inject protected EPartService partService;
	@Inject protected MApplication application;
	@Inject protected EModelService modelService;

	protected MPart createNewEditorPart(MWindow window, Object selection) {
		if (application.getContext().getActiveChild() == null) {
			window.getContext().activate();
		}
		// The stack is searched for only inside the top-level window of the given window, and the
		// result is cast to a part stack.
		MPartStack stack = (MPartStack) modelService.find("com.tellenia.dv.gui.admin.studio.editostack",
				modelService.getTopLevelWindowFor(window));
		MPart part = partService.createPart("com.tellenia.dv.gui.admin.studio.partdescriptor.sqleditor");
		part.setElementId(SQLEditorPart.generateId());
		String nextName = getNextName(application, modelService, selection);
		part.setLabel(nextName);
		part.setTooltip(getTooltipText(nextName, selection));
		// GlobalOpenSqlFile removes this tag right after creating a part through this method.
		part.getTags().add("removeOnHide");
		stack.getChildren().add(part);
		partService.activate(part);
		partService.showPart(part, EPartService.PartState.ACTIVATE);
		return part;
	}

	private String getNextName(MApplication application,
			EModelService modelService, Object selection) {
		// A non-null selection must be a Presentable. A null selection falls back to a generated
		// "new-N" name.
		return selection != null ? ((Presentable)selection).getPresentation() : findName(application, modelService);
	}
	
	/**
	 * The selection is not read. For example, the name "new-3" gives the tooltip "Sql Editor -
	 * new-3".
	 */
	private String getTooltipText(String nextName, Object selection) {		
		return new StringBuilder("Sql Editor - ").append(nextName).toString();
	}

	/**
	 * Counts up from 1 and returns the first unused name. With existing labels {"new-1", "new-2"}
	 * it returns "new-3"; with only {"new-2"} it returns "new-1", so gaps are filled first.
	 */
	private String findName(MApplication application,
			EModelService modelService) {
		int id = 1;
		Set<String> allTitles = collectAllTitles(application, modelService);
		String name = new StringBuilder(NEW).append(id).toString();
		while (allTitles.contains(name)) {
			name = new StringBuilder(NEW).append(++id).toString();
		}
		return name;
	}

	private Set<String> collectAllTitles(MApplication application,
			EModelService modelService) {
		Set<String> allTitles = new HashSet<>();
		// Searches the whole application for parts tagged SQLEDITOR, with any element id. Labels
		// of untagged parts are not collected, so they never block a name.
		List<MPart> parts = modelService.findElements(application, null, MPart.class, Arrays.asList(SQLEDITOR));
		for (MPart mPart : parts) {
			allTitles.add(mPart.getLabel());
		}
		return allTitles;
	}
}
