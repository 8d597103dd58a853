/*
 * Base for handlers that bring a workbench part to the front, creating it in a given stack when it
 * does not exist yet. Services are field-injected, and the @CanExecute method enables subclasses
 * only while the back end is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public abstract class AbstractHandler {

    @Inject public EModelService modelService;

    @Inject public EPartService partService;

    @Inject public IBackEnd backEnd;

    /**
     * Finds the part by id across the whole application. If it is missing, the target stack is
     * found in the main window and restored from minimized and made visible before the new part is
     * added, so the part can be seen. Either way the part is then activated and shown.
     */
    public MPart openPart(MWindow window, MApplication application, String partStackId, String partId) {
        MPart part = (MPart)modelService.find(partId, application);
        if (part == null) {
            MWindow mainWindow = getMainWindow(window);
            MPartStack stack = (MPartStack)modelService.find(partStackId, mainWindow);
            if (stack.getTags().contains(IPresentationEngine.MINIMIZED)) {
                stack.getTags().remove(IPresentationEngine.MINIMIZED);
            }
            stack.setVisible(true);
            part = partService.createPart(partId);
            stack.getChildren().add(part);
        }

        partService.activate(part);
        partService.showPart(part, EPartService.PartState.ACTIVATE);

        return part;
    }

    private MWindow getMainWindow(final MWindow window) {
        // Any window whose id differs from the main window id is treated as nested, and its
        // container is used as the main window.
        if (!"com.tellenia.dv.gui.window".equals(window.getElementId())) {
            return (MWindow)modelService.getContainer(window);
        }
        return window;
    }

    @CanExecute
    public boolean backEndInitialized(IBackEnd backEnd) {
        return backEnd.isInitialized();
    }
}
