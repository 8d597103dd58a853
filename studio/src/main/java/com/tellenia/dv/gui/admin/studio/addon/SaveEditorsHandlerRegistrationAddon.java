/*
 * Installs SaveEditorsHandler as the save handler of the selected window once application startup
 * completes. The subscription is one-shot and removes itself after the first event.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class SaveEditorsHandlerRegistrationAddon {
    
    @Inject
    MApplication application;
    
    @Inject
    public SaveEditorsHandlerRegistrationAddon(IEventBroker eventBroker, final IEclipseContext context) {
        eventBroker.subscribe("org/eclipse/e4/ui/LifeCycle/appStartupComplete", 
                        new EventHandler() {
            public void handleEvent(Event event) {
                onAppStartupComplete(context);
                // Unsubscribing inside the handler keeps later events of this topic from
                // registering the handler again.
                eventBroker.unsubscribe(this);
            }
        });
    }
    
    private void onAppStartupComplete(IEclipseContext context) {
        // Only the window selected at startup gets the handler, and the handler finds its shell
        // through this addon's context, not the window's.
        MWindow window = application.getSelectedElement();
        IEclipseContext windowContext = window.getContext();
        SaveEditorsHandler handler = new SaveEditorsHandler(context);
        windowContext.set(ISaveHandler.class, handler);
    }
}
