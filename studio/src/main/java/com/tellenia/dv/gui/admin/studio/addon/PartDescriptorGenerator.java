/*
 * At startup, finds every part in the application model and adds a matching part descriptor to the
 * application. Each descriptor copies the part's display and contribution attributes. Its category
 * names the stack the part belongs in: the data explorer goes to "navStack", help goes to
 * "helpStack", and every other part goes to "mainStack".
 */
package com.tellenia.dv.gui.admin.studio.addon;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.descriptor.basic.impl.BasicFactoryImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Adds descriptors for Parts. So they can be opened by Studio after the 
 * application start.
 *
 */
public class PartDescriptorGenerator {
	@Inject
	private MApplication application;
	@Inject
	private EModelService modelService;

	@PostConstruct
	void init(IEclipseContext context) {
		// A null ID and null tags match every MPart in the application model.
		List<MPart> findElements = modelService.findElements(application,
				null, MPart.class, null);
		for (MPart mPart : findElements) {
			generate(mPart);
		}
	}

	protected void generate(MPart part) {
		String partStackCategory = "mainStack";
		if ("com.tellenia.dv.gui.admin.studio.part.dataExplorer".equals(part.getElementId())) {
			partStackCategory="navStack";
		}
		if ("com.tellenia.dv.gui.admin.studio.part.help".equals(part.getElementId())) {
			partStackCategory="helpStack";
		}
		MPartDescriptor descriptor = generateDescriptor(part, partStackCategory);
		application.getDescriptors().add(descriptor);
	}

	/**
	 * Static so it can build a descriptor from any part without an instance. allowMultiple is
	 * false, so the descriptor allows one instance at a time. The toolbar is deep-copied with
	 * EcoreUtil.copy because an EMF object has only one containment parent; setting the part's own
	 * toolbar would move it out of the part.
	 */
	public static MPartDescriptor generateDescriptor(MPart part, String category) {
		MPartDescriptor descriptor = BasicFactoryImpl.eINSTANCE
				.createPartDescriptor();
		descriptor.setAllowMultiple(false);
		descriptor.setCategory(category);
		descriptor.setCloseable(part.isCloseable());
		descriptor.setContributionURI(part.getContributionURI());
		descriptor.setContributorURI(part.getContributorURI());
		descriptor.setDescription(part.getDescription());
		descriptor.setElementId(part.getElementId());
		descriptor.setIconURI(part.getIconURI());
		descriptor.setLabel(part.getLabel());
		descriptor.setToolbar((MToolBar) EcoreUtil.copy((EObject) part.getToolbar()));
		descriptor.setTooltip(part.getTooltip());
		return descriptor;
	}
}
