/*
 * Shows the data explorer part and creates it on first use. execute looks the part up by id; if it
 * is absent, it builds the part, registers a part descriptor for it and adds it to the data
 * explorer stack, then activates it. The command is enabled only once the backend reports that it
 * is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.addon.PartDescriptorGenerator;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ShowDataExplorerHandler {

	@Execute
	public void execute(MApplication application, EModelService modelService, EPartService partService) {
		MPart part = (MPart) modelService.find("com.tellenia.dv.gui.admin.studio.part.dataExplorer",
				application);
		// A part found by id is reused, so repeated commands do not add duplicates.
		if (part == null) {
			part = createDataExplorerPart(application, modelService);
		}

		partService.showPart(part, EPartService.PartState.ACTIVATE);
	}
	
	private MPart createDataExplorerPart(MApplication application, EModelService modelService) {
		MPartStack stack = UiTools.openDataExplorerPartStack(application, modelService);
		
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setLabel("Data explorer");
		part.setTooltip("Data explorer");
		// This id must match the one execute searches for, or each call would create another part.
		part.setElementId("com.tellenia.dv.gui.admin.studio.part.dataExplorer");
		part.getTags().add("NoMove");
		part.setCloseable(true);
		part.setToBeRendered(true);
		part.setVisible(true);

		part.setIconURI("platform:/plugin/com.tellenia.dv.gui.admin.studio/icons/data-explorer.png");
		part.setContributionURI(
				"bundleclass://com.tellenia.dv.gui.admin.studio/com.tellenia.dv.gui.admin.studio.ui.view.DataExplorer");

		// The descriptor is generated from the fully configured part and added to the
		// application's descriptors.
		MPartDescriptor descriptor = PartDescriptorGenerator.generateDescriptor(part, "navStack");
		application.getDescriptors().add(descriptor);
		
		// The part joins the stack only after all of its properties are set.
		stack.getChildren().add(part);
		
		return part;
	}
	
	@CanExecute
	public boolean backEndInitialized(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
