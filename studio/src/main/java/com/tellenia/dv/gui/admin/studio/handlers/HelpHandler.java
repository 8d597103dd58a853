/*
 * Opens the help part, building it into the workbench model on first use. execute looks the part
 * up by its element ID across the whole application. Only when the lookup finds nothing does
 * createHelpPart add a new stack to an existing sash container, put the part in it and register a
 * matching part descriptor. The part is then activated and shown, so later calls reuse the same
 * part instead of creating another.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.studio.addon.PartDescriptorGenerator;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.swt.widgets.Shell;

public class HelpHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
						EPartService partService, EModelService modelService, MApplication application,
						MWindow window) {

		MPart helpPart = (MPart) modelService.find("com.tellenia.dv.gui.admin.studio.part.help", application);
		if (helpPart == null) {
			// After this runs, the part sits in the model under the same ID, so the next lookup
			// finds it.
			helpPart = createHelpPart(modelService, application);
		}

		partService.activate(helpPart,true);
		partService.showPart(helpPart, PartState.ACTIVATE);
	}

	private MPart createHelpPart(EModelService modelService, MApplication application) {
		// The sash container must already exist in the application model; the new stack is
		// appended as its last child.
		MPartSashContainer sashContainer = (MPartSashContainer) modelService.find("com.tellenia.dv.gui.admin.studio.partsashcontainer.0", application);
		MPartStack stack = MBasicFactory.INSTANCE.createPartStack();
		stack.setElementId("com.tellenia.dv.gui.admin.studio.partstack.1"); //$NON-NLS-1$
		stack.getTags().add("helpStack");
		stack.getTags().add("Standalone");
		stack.getTags().add("NoMove");
		// Container data is the stack's weight relative to its siblings in the sash.
		stack.setContainerData("20"); //$NON-NLS-1$
		sashContainer.getChildren().add(stack);

		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setLabel("Help");
		part.setTooltip("Help");
		part.setElementId("com.tellenia.dv.gui.admin.studio.part.help");
		part.getTags().add("NoMove");
		part.getTags().add("skipHelp");
		part.setCloseable(true);
		part.setToBeRendered(true);
		part.setVisible(true);
		part.setIconURI("platform:/plugin/com.tellenia.dv.gui.admin.studio/icons/help.png");
		// The bundleclass URI names the view class that the renderer instantiates when the part is
		// first shown.
		part.setContributionURI("bundleclass://com.tellenia.dv.gui.admin.studio/com.tellenia.dv.gui.admin.studio.help.HelpView");

		MPartDescriptor partDescriptor = PartDescriptorGenerator.generateDescriptor(part, "helpStack");
		application.getDescriptors().add(partDescriptor);
		stack.getChildren().add(part);
		return part;
	}

}
