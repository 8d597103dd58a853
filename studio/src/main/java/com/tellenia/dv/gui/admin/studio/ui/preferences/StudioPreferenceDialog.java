/*
 * Builds the application's preferences dialog. Each page is created through the Eclipse context so
 * its injected fields are filled, then wrapped in a PreferenceNode and placed in a two-level tree.
 * Seven pages sit at the root and three are nested: notifications under general, SMTP under
 * server, and colors under the schema table viewer. create then finishes the shell with an icon,
 * help handling and a fully expanded tree.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class StudioPreferenceDialog extends PreferenceDialog {

    /**
     * Kept from the constructor only for create, which hands the dialog to it once the shell
     * exists.
     */
    private IHelpService helpService;
    
    @Inject
    public StudioPreferenceDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell, 
                                  IEclipseContext context, 
                                  IBackEnd backEnd,
                                  IHelpService helpService) {
        
        // Starts with an empty PreferenceManager, so only the nodes added below appear.
        super(parentShell, new PreferenceManager());
        this.helpService = helpService;
        // Modal to the whole application, with a title bar, a close button, a maximize button and
        // a resizable border.
        setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE);
        // make builds each page from the dialog's context, so fields marked @Inject, such as the
        // backend in ServerPreferencesPage, are filled before the page is shown.
        GeneralPage generalPage = ContextInjectionFactory.make(GeneralPage.class, context);
        ServerPreferencesPage serverSettings = ContextInjectionFactory.make(ServerPreferencesPage.class, context);
        ColorsPage colorsPage = ContextInjectionFactory.make(ColorsPage.class, context);
        NotificationPreferencesPage notificationsPage = ContextInjectionFactory.make(NotificationPreferencesPage.class, context);
        OptimizationsViewPreferences optPage = ContextInjectionFactory.make(OptimizationsViewPreferences.class, context);
        JobRunHistoryPreferences jobRunHistoryPreferences = ContextInjectionFactory.make(JobRunHistoryPreferences.class, context);
        ColumnViewPreferences shemaViewerPage = ContextInjectionFactory.make(ColumnViewPreferences.class, context);
        SQLEditorPage sqlPage = ContextInjectionFactory.make(SQLEditorPage.class, context);
        SMTPConfigurationPage smtpPage = ContextInjectionFactory.make(SMTPConfigurationPage.class, context);
        QueryHistoryPreferences queryHistoryPreferences = ContextInjectionFactory.make(QueryHistoryPreferences.class, context);
        
        // The first argument is the node id, which addTo uses below as the path to the parent
        // node.
        PreferenceNode generalNode = new PreferenceNode("General settings",generalPage);
        PreferenceNode serverNode = new PreferenceNode("Server settings",serverSettings);
        PreferenceNode smtpNode = new PreferenceNode("SMTP settings",smtpPage);
        PreferenceNode shemaViewerPageNode = new PreferenceNode("Schema table viewer settings",shemaViewerPage);
        PreferenceNode colorsNode = new PreferenceNode("Color settings",colorsPage);
        PreferenceNode sqlNode = new PreferenceNode("SQL editor settings",sqlPage);
        PreferenceNode optNode = new PreferenceNode("Optimization view settings",optPage);
        PreferenceNode jobRunHistoryPreferencesNode = new PreferenceNode("Job run history settings",jobRunHistoryPreferences);
        PreferenceNode notificationsNode = new PreferenceNode("Notification settings", notificationsPage);
        PreferenceNode queryHistoryPreferencesNode = new PreferenceNode("Query history settings",queryHistoryPreferences);
        
        
        // Each parent is added to the root before its child, because addTo looks the parent up by
        // id among the nodes already present.
        getPreferenceManager().addToRoot(generalNode);
        getPreferenceManager().addTo(generalNode.getId(), notificationsNode);
        getPreferenceManager().addToRoot(serverNode);
        getPreferenceManager().addTo(serverNode.getId(), smtpNode);
        getPreferenceManager().addToRoot(shemaViewerPageNode);
        getPreferenceManager().addTo(shemaViewerPageNode.getId(), colorsNode);
        getPreferenceManager().addToRoot(sqlNode);
        getPreferenceManager().addToRoot(optNode);
        getPreferenceManager().addToRoot(jobRunHistoryPreferencesNode);
        getPreferenceManager().addToRoot(queryHistoryPreferencesNode);
    }

    @Override
    public void create() {

        // super.create builds the shell and the page tree that the following calls need; expandAll
        // shows the three nested pages without the user having to open their parents.
        super.create();
        getShell().setImage(UiTools.getPNGImage("preferences"));
        helpService.handleDialogHelpEvent(this);
        getTreeViewer().expandAll();
    }

}
