/*
 * Keeps the help service's context tag in step with the active part. On each ACTIVATE event whose
 * element is an MPart, the part id is passed to IHelpService.setContextTag. Parts with no id or
 * tagged skipHelp leave the current tag as it was.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import com.tellenia.dv.gui.admin.help.IHelpService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class HelpSupportAddon {
    @Inject
    IEventBroker eventBroker;
    @Inject
    IHelpService helpService;

    private EventHandler activePartChangedListener = new EventHandler() {
        @Override
        public void handleEvent(Event event) {
            Object objElement = event.getProperty(UIEvents.EventTags.ELEMENT);
            if (objElement instanceof MPart) {
                MPart mPart = (MPart) objElement;
                String partId = mPart.getElementId();
                if (partId == null || mPart.getTags().contains("skipHelp"))
                    return;

                // Ids with one of these three prefixes are cut back to the prefix, so every part
                // whose id extends it, such as an SQLEditor id with a suffix, shares one help
                // context. Other ids pass unchanged.
                if (partId.startsWith("com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer")) {
                    partId = "com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer";
                } else if (partId.startsWith("com.tellenia.dv.gui.admin.studio.part.SQLEditor")) {
                    partId = "com.tellenia.dv.gui.admin.studio.part.SQLEditor";
                } else if (partId.startsWith("com.tellenia.dv.gui.admin.studio.part.dependencyGraph")) {
                    partId = "com.tellenia.dv.gui.admin.studio.part.dependencyGraph";
                }
                helpService.setContextTag(partId);
            }
        }
    };

    @PostConstruct
    void init(IEclipseContext context) {
        eventBroker.subscribe(UIEvents.UILifeCycle.ACTIVATE,
                activePartChangedListener);
    }

}
