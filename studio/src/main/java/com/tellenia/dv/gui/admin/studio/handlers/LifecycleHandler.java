/*
 * Provides the lifecycle hooks for the studio application. postContextCreate runs the workspace
 * checks, puts the back end and notification service in the root context and sets the default data
 * binding realm. processAdditions then subscribes three handlers to the startup-complete event.
 * These handlers restore dirty flags of SQL editor parts, drop two kinds of drag-and-drop agents
 * from the main window and install the editor-aware window close handler. They need the rendered
 * window and its context, so they wait for startup to complete rather than running during model
 * processing.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.BackEnd;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.WorkspaceMigrationManager;
import com.tellenia.dv.gui.admin.studio.WorkspaceResetManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleHandler {

    @Execute
    public void execute() {
    }

    /**
     * Each service is created once here, so components injected from this context share these
     * single instances.
     */
    @PostContextCreate
    public void postContextCreate(IEclipseContext context, Display display) {
        // Runs before the persisted model is loaded, so the checks can still have it cleared.
        new WorkspaceMigrationManager().check();
        new WorkspaceResetManager().check();
        // The add-ons, parts and handlers are injected with these.
        context.set(IBackEnd.class, new BackEnd());
        context.set(NotificationService.class, new NotificationService());
        // The back end builds data binding lists when it connects, which BackEndManager may do while
        // the add-ons start, before the workbench runs with a default realm.
        DefaultRealm.set(DisplayRealm.getRealm(display));
    }

    /**
     * Never instantiated: it subclasses Realm only to reach the protected static setDefault, and
     * isCurrent exists just to satisfy the abstract method.
     */
    private static final class DefaultRealm extends Realm {
        static void set(Realm realm) {
            setDefault(realm);
        }

        @Override
        public boolean isCurrent() {
            return false;
        }
    }

    @ProcessAdditions
    public void processAdditions(IEventBroker eventBroker, MApplication app, EModelService modelService, EPartService partService) {
        // The main window is found by its element ID. The drag-and-drop and close-handler
        // subscribers keep this model element and use its widget and context once startup
        // completes.
        MWindow window = (MWindow) modelService.find("com.tellenia.dv.gui.window", app);
        eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, new AppStartupCompleteEventHandler(window));
        eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, new SQLEditorDirtyOnStartupHandler(partService));
        eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, new DnDHandler(window));
    }

    private class SQLEditorDirtyOnStartupHandler implements EventHandler {

        private EPartService partService;

        public SQLEditorDirtyOnStartupHandler(EPartService partService) {
            this.partService = partService;
        }

        @Override
        public void handleEvent(Event event) {
            //For dirty SQLEditorParts on startup, fetch whether it was dirty or not
            //at the shutdown from the part's PersistedState.
            //If the part was dirty, then set the part's dirty state in the current
            //running app to true
            for (MPart mPart : partService.getParts()) {
                // The prefix match covers every part whose element ID starts with the SQL editor
                // ID.
                if (mPart.getElementId().startsWith("com.tellenia.dv.gui.admin.studio.part.SQLEditor")){
                    // Boolean.valueOf is true only for the text 'true' in any letter case, so a
                    // missing key or any other value leaves the part clean.
                    if (Boolean.valueOf(mPart.getPersistedState().get("dirty"))) {
                        mPart.setDirty(true);
                    }
                }
            }
        }
    }

    private static class DnDHandler implements EventHandler {
        private static Logger LOGGER = LoggerFactory.getLogger(DnDHandler.class);

        /**
         * Agents are matched by simple class name, so any class with one of these names is removed
         * regardless of its package.
         */
        private static final List<String> AGENTS_TO_REMOVE = Arrays.asList("SplitDropAgent2", "TrimDropAgent");
        private static final String DND_MANAGER_NAME = "DnDManager";
        private static final String DROP_AGENTS_NAME = "dropAgents";

        private final MWindow mWindow;

        private DnDHandler(MWindow mWindow) {
            this.mWindow = mWindow;
        }

        @Override
        public void handleEvent(Event event) {
            Widget widget = (Widget)mWindow.getWidget();
            // The window widget carries the drag-and-drop manager as named data; its private
            // dropAgents collection is reached by reflection.
            Object data = widget.getData(DND_MANAGER_NAME);
            Field declaredField = null;

            try {
                declaredField = data.getClass().getDeclaredField(DROP_AGENTS_NAME);
                declaredField.setAccessible(true);

                @SuppressWarnings("unchecked")
                Collection<Object> dropAgents = (Collection<Object>)declaredField.get(data);

                // A new list is built and written back in place of the original collection,
                // keeping the remaining agents in their order.
                List<Object> filteredDropAgents = dropAgents.stream()
                        .filter(a -> !AGENTS_TO_REMOVE.contains(a.getClass().getSimpleName()))
                        .collect(Collectors.toList());

                declaredField.set(data, filteredDropAgents);
            } catch(Exception e) {
                LOGGER.error("Error happened during drop agents removal from " + DND_MANAGER_NAME, e);
            } finally {
                if (declaredField != null) {
                    // Restores the field's accessibility flag whether or not the replacement
                    // succeeded.
                    declaredField.setAccessible(false);
                }
            }
        }
    }

    private class AppStartupCompleteEventHandler implements EventHandler {
        private MWindow appWindow;

        AppStartupCompleteEventHandler(MWindow window) {
            this.appWindow = window;
        }

        @Override
        public void handleEvent(Event event) {
            IEclipseContext context = appWindow.getContext();
            // Register the editor-aware close handler in the window context
            CloseEditorPartsHandler handler = ContextInjectionFactory.make(CloseEditorPartsHandler.class, context);

            // Setting this service in the window context makes the workbench consult this handler
            // when the window is about to close.
            context.set(IWindowCloseHandler.class, handler);
        }
    }
}
