/*
 * Workbench part that receives the backend and workbench services by injection and, once
 * constructed, hands them with the parent composite and selection service to a new
 * MetadataListViewer, which builds the whole UI; the part keeps no reference to the viewer.
 */
package com.tellenia.dv.gui.admin.studio.ui.metada;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.NotificationService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Composite;

public class MetadataPart {

    @Inject
    private IBackEnd backEnd;

    @Inject
    MApplication application;
    @Inject
    EModelService modelService;
    @Inject
    EPartService partService;
    @Inject
    NotificationService notificationService;

    @PostConstruct
    public void postConstruct(Composite parent, ESelectionService selectionService) {
        new MetadataListViewer(parent, selectionService, backEnd, application, modelService, partService, notificationService);
    }
}
