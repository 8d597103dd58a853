/*
 * Connects the studio's single back end to the Eclipse 4 workbench. When constructed, it registers
 * itself in the root context. At startup it may connect from a saved connection or from system
 * properties, and otherwise it opens the connection form. It then reacts to back-end-initialized
 * events by updating the window title, the server timezone and a periodic refresh of job and
 * optimization states. That refresh runs on a daemon timer, and start and cancel both lock on the
 * timer so that only one refresh task is held at a time.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import com.tellenia.dv.gui.admin.backend.BackEnd;
import com.tellenia.dv.gui.admin.backend.BackEndDisconnectedException;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.ServerPreferencesService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.StudioVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.ConnectionData;
import com.tellenia.dv.gui.admin.studio.ui.connect.ConnectionForm;
import com.tellenia.dv.gui.admin.studio.ui.connect.ConnectionPersister;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackEndManager {
    @Inject protected ECommandService commandService;

    @Inject protected EHandlerService   handlerService;
    
    @Inject private MApplication app;
    
    @Inject private EModelService modelService;
    
    @Inject private NotificationService notificationService;
    
    @Inject @Named("activeShell") Shell parentShell;
    
    private static Logger logger = LoggerFactory.getLogger(BackEndManager.class);

    /**
     * Supplies the saved active connection and the connect-on-startup flag read in
     * fireAutoConnect.
     */
    private ConnectionPersister       connectionPerister;

    private IBackEnd                  backEnd;

    private Timer                     timer;
    /**
     * Period in seconds, multiplied by 1000 when scheduling, so the default 60 gives a delay and
     * period of 60000 ms.
     */
    private int                       refreshPeriod;
    /**
     * The currently scheduled task, or null after cancelRefreshTask; only replaced while holding
     * the timer lock.
     */
    private RefreshStatesTask         refreshStatesTask;
    private LicenseNotification licenseNotification;

    private IEventBroker eventBroker;
    
    private boolean ignoreDwhCheck;

    @Inject
    public BackEndManager(IEventBroker eventBroker, IBackEnd backEnd, IEclipseContext context) {
        this.eventBroker = eventBroker;
        
        this.backEnd = backEnd;
        ((BackEnd) this.backEnd).setEventBroker(eventBroker);

        this.connectionPerister = new ConnectionPersister();
        
        // Register this manager in the root context
        while (context.getParent() != null) {
            // Climbs until a context has no parent, so lookups of BackEndManager.class from any
            // child context resolve to this instance.
            context = context.getParent();
        }
        context.set(BackEndManager.class, this);

        this.refreshPeriod = 1 * 60;
        // The second argument makes the timer thread a daemon, so it does not keep the JVM running
        // at exit.
        this.timer = new Timer("OPTIMIZATION_STATE_REFRESH_TIMER", true);
        
        this.licenseNotification = new LicenseNotification(this.backEnd);
    }

    /**
     * Called by injection with the preference value and again on each change. Zero, negative or
     * unchanged values are ignored, so 0 keeps 60. While disconnected, the new period is only
     * stored and takes effect at the next initialization event.
     */
    @Inject
    private void onRefreshPeriodChanged(@Preference("ui.general.refreshPeriod") int refreshPeriod) {
        if (refreshPeriod > 0 && refreshPeriod != this.refreshPeriod) {
            this.refreshPeriod = refreshPeriod;
            if (this.backEnd.isInitialized()) {
                startRefreshTask();
            }
        }
    }
    
    /**
     * Runs two independent connect attempts, saved connection first and system properties second.
     * The second runs even if the first succeeded. Every failure is swallowed, so a bad port such
     * as "abc" just leaves the back end uninitialized and lets the connection form open.
     */
    @PostConstruct
    private void fireAutoConnect(IEclipseContext context, ECommandService commandService, EHandlerService handlerService) {
        // Connect to the active saved connection if "connect on startup" is enabled
        if (connectionPerister.isConnectOnStartup() && connectionPerister.getActiveConnection() != null) {
            ConnectionData data = connectionPerister.getActiveConnection();
            try {
                backEnd.connect(data.host, Integer.valueOf(data.port), data.ssl, data.username, data.password, data.db, data.title, data.additionalParameters);
            } catch (Exception e) {
            }
        }

        Properties sysProps = System.getProperties();
        // Boolean.valueOf is true only for "true" in any case; each property left unset falls back
        // to the matching DEFAULT_CONNECTION value.
        if (Boolean.valueOf(sysProps.getProperty("com.tellenia.connect.auto", "false"))) {
            String userName = sysProps.getProperty("com.tellenia.connect.user", IAppConstants.DEFAULT_CONNECTION.username);
            String pass = sysProps.getProperty("com.tellenia.connect.pass", IAppConstants.DEFAULT_CONNECTION.password);
            String port = sysProps.getProperty("com.tellenia.connect.port", IAppConstants.DEFAULT_CONNECTION.port);
            String host = sysProps.getProperty("com.tellenia.connect.host", IAppConstants.DEFAULT_CONNECTION.host);
            String db = sysProps.getProperty("com.tellenia.connect.db", IAppConstants.DEFAULT_CONNECTION.db);
            // The default flag is turned into text so both sources go through the same
            // Boolean.valueOf parse below.
            String ssl = sysProps.getProperty("com.tellenia.connect.ssl", String.valueOf(IAppConstants.DEFAULT_CONNECTION.ssl));
            String title = sysProps.getProperty("com.tellenia.connect.title", IAppConstants.DEFAULT_CONNECTION.title);
            try {
                backEnd.connect(host, Integer.valueOf(port), Boolean.valueOf(ssl), userName, pass, db, title, IAppConstants.DEFAULT_CONNECTION.additionalParameters);
            } catch (Exception e) {
            }
        }

        if (notificationService.isEnabled(Notification.Form.CONNECTION_FORM_ON_STARTUP) && !backEnd.isInitialized()) {
            // Built through ContextInjectionFactory so its injected members are filled from the
            // given context.
            ConnectionForm form = ContextInjectionFactory.make(ConnectionForm.class, context);
            ViewUtils.closeSplash();
            form.open();
        }
    }

    @PreDestroy
    private void dispose() {
        backEnd.disconnect();
    }
    
    @Inject
    @Optional
    private void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed, MApplication application,
            EModelService modelService, EPartService partService) {
        // Sent in both branches so enabled states of all UI elements are recomputed after the
        // connection state changes.
        eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
        // Looks the window up in the injected app field, not the application parameter; a missing
        // window only skips the label updates.
        MWindow window = (MWindow) modelService.find("com.tellenia.dv.gui.window", app);
        licenseNotification.backEndInitialized(initiazed);
        
        if (initiazed) {
            // checkVersions is passed to UiTools.safeExecute together with an error message and a
            // supplier of the server version.
            UiTools.safeExecute(this::checkVersions, "Can't check studio and server versions.", () -> ServerVersion.getServerVersion(backEnd));
            if (window != null) {
                setWindowLabel(window);
            }
            initServerTimezone();
            startRefreshTask();
        } else {
            cancelRefreshTask();
            if (window != null) {
                window.setLabel("CData Virtuality Studio");
            }
        }
    }
    
    /**
     * StringUtils.equals is null-safe: two nulls count as equal, while one null and one version
     * differ and trigger the notification.
     */
    private void checkVersions() throws BackEndException {
        String serverVersion = backEnd.getVersionInfo().getVersion();
        String studioVersion = StudioVersion.get("release.version");
        if (!StringUtils.equals(serverVersion, studioVersion)) {
            notificationService.showVersionNotification(serverVersion, studioVersion, backEnd.getServerName());
        }
    }

    /**
     * With connection info shown, a server named "myserver" in maintenance mode yields "myserver -
     * CData Virtuality Studio (Maintenance mode)". If reading the maintenance flag fails, the
     * error is logged and the label is set without the suffix.
     */
    private void setWindowLabel(MWindow window) {
        String label = "";
        boolean  showConnectionInfo = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio")
            .getBoolean("ui.general.showConnectionInfo", IAppConstants.DEFAULT_SHOW_CONNECTION_INFO);
        if (showConnectionInfo) {
            label += backEnd.getServerName() + " - ";
        }
        label += "CData Virtuality Studio";
        try {
            if (Boolean.valueOf(backEnd.getServerPreferencesService().getDefaultValue("MAINTENANCE"))) {
                label += " (Maintenance mode)";
            }
        } catch (BackEndException e) {
            logger.error("Exception happened while getting option default value", e);
        }
        window.setLabel(label);
    }
    
    /**
     * Does nothing when disconnected or when any BackEndException occurs. If the DWH exists,
     * nothing happens. If it is configured but absent, an info is shown. If it is not configured,
     * the add-datasource command runs only when advice returns true.
     */
    public void ensureDWHExists() {
        try {
            if (!backEnd.isInitialized()) {
                return;
            }
            if (!backEnd.getSchemaService().hasDWH()) {
                if (backEnd.getDatasourceService().isDWHConfigured()) {
                    // DWH datasource is configured, but not available
                    notificationService.info(Notification.Info.DWH_MISSCONFIGURED);
                } else if(notificationService.advice(Notification.Advice.ENSURE_ANALYTICAL_STORAGE_EXISTS)) {
                    ParameterizedCommand command = commandService.createCommand("com.tellenia.dv.gui.admin.studio.backend.addDwhDatasource", null);
                    handlerService.executeHandler(command);
                }
            }
        } catch (BackEndException e) {
            // Do nothing, we can't determine if DWH exists
        }
    }
    
    public void setIgnoreDwhCheck(boolean ignoreDwhCheck) {
        this.ignoreDwhCheck = ignoreDwhCheck;
    }
    
    public boolean isIgnoreDwhCheck() {
        return ignoreDwhCheck;
    }
    
    private void startRefreshTask() {
        synchronized (timer) {
            // Cancelling first keeps repeated calls from leaving two tasks scheduled. A fresh task
            // is needed because Timer rejects a task that was already scheduled or cancelled.
            cancelRefreshTask();
            this.refreshStatesTask = new RefreshStatesTask();
            timer.schedule(refreshStatesTask, refreshPeriod * 1000, refreshPeriod * 1000);
        }
    }

    private void cancelRefreshTask() {
        synchronized (timer) {
            if (this.refreshStatesTask != null) {
                this.refreshStatesTask.cancel();
                this.refreshStatesTask = null;
            }
            // Drops cancelled tasks from the timer queue while keeping the timer itself alive for
            // later scheduling.
            timer.purge();
        }
    }

    /**
     * Runs on the timer thread and skips silently until both the back end and its job service are
     * initialized. Catching Throwable keeps an exception from ending the timer thread and stopping
     * all later refreshes.
     */
    private final class RefreshStatesTask extends TimerTask {
        @Override
        public void run() {
            if (backEnd != null && backEnd.isInitialized() && backEnd.isJobServiceInitialized()) {
                try {
                    backEnd.getJobService().refreshOptimizationStates();
                    backEnd.getJobService().refreshJobStates();
                } catch (BackEndDisconnectedException e) {
                    ExceptionUtils.handleException(e, "Connection lost", "Unable to refresh the state of jobs and optimizations.", () -> ServerVersion.getServerVersion(backEnd));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the server timezone under "timezone" and saves the preferences. It then shows the
     * timezone followed by DateFormatUtil.getUTCOffset() in a tool control. That control stays
     * hidden when "showUTCOffset" is absent, since Boolean.valueOf(null) is false. A null timezone
     * leaves both the preferences and the control untouched.
     */
    private void initServerTimezone() {
        ServerPreferencesService prefService = backEnd.getServerPreferencesService();
        Map<String, String> prefs = prefService.getPreferences();

        try {
            String serverTimezone = backEnd.getServerTimezone();
            if (serverTimezone != null) {               
                prefs.put("timezone", serverTimezone);
                prefService.updatePreferences(prefs);
                String text = serverTimezone + " " + DateFormatUtil.getUTCOffset();
                boolean show = Boolean.valueOf(prefs.get("showUTCOffset"));
                UiTools.showTimezoneToolControl(show, text, app, modelService);
            }
        } catch (BackEndException e) {
            logger.error("Unable to update the server timezone", e);
        }
    }
}
