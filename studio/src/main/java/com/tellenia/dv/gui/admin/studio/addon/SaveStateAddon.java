/*
 * Saves the application state on a timer: every N minutes (N comes from a preference, default 1)
 * it sends a save-state event and then saves the application model through the model resource
 * handler. A preference listener reschedules the task when the interval changes. Once application
 * shutdown starts, a flag stops the saving, but the task stays scheduled.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.IModelResourceHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements/adds a background thread that will periodically save the 
 * application state (including properties and modified content).
 */
public class SaveStateAddon {
	private static Logger LOGGER = LoggerFactory.getLogger(SQLEditorPart.class);
	
	public static final int SAVE_INTERVAL_DEFAULT = 1;
	/**
	 * Static single-thread scheduler shared by all instances.
	 */
	private static final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
	
	@Inject
	private IEventBroker broker;
	
	@Inject
	private IEclipseContext context;
	
	private ScheduledFuture<?> scheduledTask;
	/**
	 * volatile because it is written from the shutdown event handler and read on the scheduler
	 * thread.
	 */
	private volatile boolean isShutdown = false;
	
	@PostConstruct
	private void init(IEclipseContext context) {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
		IPreferenceChangeListener prefChangedListener = e -> {
			String prefName = e.getKey();
			if ("ui.general.saveInterval".equals(prefName)) {
				// cancel(false) lets a save in progress finish; the new schedule uses the new
				// interval and starts right away.
				scheduledTask.cancel(false);
				scheduleSaveTask(prefs);
			}
		};
		prefs.addPreferenceChangeListener(prefChangedListener);
		scheduleSaveTask(prefs);
	}
	
	 private void scheduleSaveTask(IEclipsePreferences prefs) {
		final int saveInterval = prefs.getInt("ui.general.saveInterval", SAVE_INTERVAL_DEFAULT);
		// At a fixed rate, a save that takes longer than the interval delays the next run, and
		// runs never overlap.
		scheduledTask = service.scheduleAtFixedRate(this::saveState, 0, saveInterval, TimeUnit.MINUTES);
	}

	private void saveState() {
		if (!isShutdown) {
			try {
				// send delivers the event synchronously, so listeners finish handling it before
				// the model is saved.
				broker.send("EVENTTOPIC_SAVE_STATE", new Boolean(true));
				IModelResourceHandler modelResourceHandler = context.get(IModelResourceHandler.class);
				modelResourceHandler.save();
			} catch (IOException e) {
				LOGGER.error("Can't save Studio state", e);
			}
		}
	}

	@Inject @Optional
	private void appShutdown(@UIEventTopic("org/eclipse/e4/ui/LifeCycle/appShutdownStarted") Object event) {
		isShutdown = true;
	}
}
