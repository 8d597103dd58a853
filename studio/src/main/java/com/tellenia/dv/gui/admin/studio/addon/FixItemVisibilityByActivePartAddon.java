/*
 * Runs on each part activation. It stores the active part's id in the application context under
 * myactivePartId, then shows only those fixVisibility-tagged elements in that part's top-level
 * window that also carry the active part's id as a tag. All other fixVisibility elements in that
 * window are hidden.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class FixItemVisibilityByActivePartAddon {

    @Inject
    IEventBroker eventBroker;
    @Inject
    EModelService modelService;
    @Inject
    MApplication app;

    private final EventHandler activePartHandler = new EventHandler() {
        @Override
        public void handleEvent(Event event) {
            if (app == null) {
                return;
            }

            // The ACTIVATE event's element is cast to MPart, so the topic is expected to carry
            // parts only.
            final MPart activePart = (MPart) event
                    .getProperty(UIEvents.EventTags.ELEMENT);
            IEclipseContext context = app.getContext();

            // An event without an element changes neither the context value nor any visibility.
            if (activePart != null) {
                context.set("myactivePartId", activePart.getElementId());

                if (modelService != null) {
                    final MUIElement searchRoot = modelService
                            .getTopLevelWindowFor(activePart);

                    List<String> tagsToMatch = new ArrayList<>();
                    tagsToMatch.add("fixVisibility");

                    List<MUIElement> findElements = modelService
                            .findElements(searchRoot, null, MUIElement.class,
                                    tagsToMatch);

                    for (MUIElement mItem : findElements) {
                        // Example: an element tagged fixVisibility and a.b.PartA is visible while
                        // part a.b.PartA is active, and hidden when any other part is active.
                        mItem.setVisible(mItem.getTags().contains(
                                activePart.getElementId()));
                    }
                }
            }
        }
    };

    @PostConstruct
    void init(IEclipseContext context) {
        eventBroker.subscribe(UIEvents.UILifeCycle.ACTIVATE, activePartHandler);
    }

    @PreDestroy
    void removeListeners() {
        eventBroker.unsubscribe(activePartHandler);
    }
}
