/*
 * Opens a dependency-graph part in the main editor stack for a selected table, table list or
 * schema. For a named element, the part id is built from the element name, so selecting the same
 * element again finds and activates the existing part instead of opening a second one; a table
 * list always gets a new part with a timestamp id. The element name, type and inverted flag go
 * into the part's persisted state for the part to read. Subclasses change the tab label and
 * inverted flag through getDefaultTabName and isInverted, and both also feed the id.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dependency.DepenedencyPart;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("restriction")
public class OpenTableDependencyGraphHandler {
	
	@Inject public EModelService modelService;
	@Inject public EPartService partService;
	
	@Inject private MApplication application;
	
	/**
	 * Persisted-state key whose value is "true" or "false", taken from isInverted when the part is
	 * created.
	 */
	public static final String INVERTED = "inverted";
	
	
	/**
	 * The command stays disabled until the backend reports it is initialized.
	 */
	@CanExecute
	public boolean canExecute(IBackEnd backend) {
		return backend.isInitialized();
	}

    /**
     * The table's type is mapped to a Dependency type name by the backend's dependency service;
     * any failure goes to safeExecute with the given message and a server-version supplier.
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Table table,
            MWindow window,
            final IBackEnd backend) {
        UiTools.safeExecute(() -> {
            String type = backend.getDependencyService().mapToDependencyType(table.getType()).name();
            findOrCreateDependencyPart(window, table.getFullName(), type);
        }, "Failed to create depenrency part.", () -> ServerVersion.getServerVersion(backend));
    }	
	
	/**
	 * A table list has no single name, so a new part with a timestamp id is always created here.
	 * Its input is set only if the part's object is a DepenedencyPart, and the call is queued with
	 * asyncExec on the UI thread rather than run immediately.
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) TableList tables,
			MWindow window) {

		MPart part = createDependencyPart(window, null, null);
		
		Object o = part.getObject();
		if (o instanceof DepenedencyPart) {
			final DepenedencyPart depenedencyPart = (DepenedencyPart)o;
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					depenedencyPart.setInput(tables);
				}
			});
		}
	}	
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Schema schema,
			MWindow window) {

		findOrCreateDependencyPart(window, schema.getName(), Dependency.Type.SCHEMA.name());
	}	
	
	/**
	 * Searches the whole application model for the derived id. For element "S.T" the id is the
	 * part id plus ".S.T", or plus ".inverted.S.T" in the inverted subclass. An existing part is
	 * only activated and returned, keeping its label. A new part has its timestamp id replaced by
	 * the derived one and is labelled "S.T Dependency graph".
	 */
	protected MPart findOrCreateDependencyPart(MWindow window, String elementName, String elementType){
		String id = generateId(elementName);
		MPart part = (MPart) modelService.find(id, application);

		if (part != null) {
			partService.activate(part);
			partService.showPart(part, EPartService.PartState.ACTIVATE);
			return part;
		} 

		part = createDependencyPart(window, elementName, elementType);
		part.setElementId(id);
		String name = generateName(elementName);

		part.setLabel(name);
		part.setTooltip(name);
		return part;
	}

	/**
	 * The cast expects the editor stack to exist in the window's top-level window. A null
	 * elementName leaves elementName and elementType out of the persisted state.
	 */
	protected MPart createDependencyPart(MWindow window, String elementName, String elementType){
		MPartStack stack = (MPartStack)modelService.find("com.tellenia.dv.gui.admin.studio.editostack", modelService.getTopLevelWindowFor(window));

		MPart part = partService.createPart("com.tellenia.dv.gui.admin.studio.part.dependencyGraph");
		
		part.setElementId(generateId());
		part.getPersistedState().put(INVERTED, String.valueOf(isInverted()));

		if (elementName != null) {
			part.getPersistedState().put("elementName", elementName);
			part.getPersistedState().put("elementType", elementType);
		}
		part.setLabel(getDefaultTabName());
		part.setTooltip(getDefaultTabName());
		
		// With this tag the part is removed from the model when hidden, so after the tab is closed
		// a later find by id returns null and a fresh part is created.
		part.getTags().add(EPartService.REMOVE_ON_HIDE_TAG);
		stack.getChildren().add(part);
		partService.activate(part);
		partService.showPart(part, EPartService.PartState.ACTIVATE);
		return part;
	}
	
	protected String getDefaultTabName(){
    	return "Dependency graph";
    }

	protected boolean isInverted(){
		return false;
	}	
	
	/**
	 * A null name falls back to the timestamp id, so each call gives a new part.
	 */
	private String generateId(String elementName) {
		String inverted = isInverted() ? ".inverted." : ".";
		return elementName != null ? "com.tellenia.dv.gui.admin.studio.part.dependencyGraph" + inverted + elementName : generateId();
	}

	private String generateId() {
		String inverted = isInverted() ? ".inverted." : ".";
		return "com.tellenia.dv.gui.admin.studio.part.dependencyGraph" + inverted + System.currentTimeMillis();
	}

	private String generateName(String elementName) {
		return elementName + " " + getDefaultTabName();
	}

}
