/*
 * Removes a user data source after showing what depends on it. execute collects the schema's
 * dependencies, splits them into permission entries and resource entries (schemas, views,
 * procedures, tables), and shows both in a DropEntryDialog. On OK it signals the drop over the
 * event broker and removes the source asynchronously. Once the removal succeeds, the role
 * permissions checked in the dialog are removed on the display thread.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.dependecy.PermissionDependency;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.DropEntryDialog;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RemoveDatasourceHandler {

    @Inject
    private IEventBroker eventbroker;

    @Inject
    private IBackEnd backEnd;

    /**
     * Assigned by each execute that reaches the dialog. removeRolePermissions reads whichever
     * dialog this holds when it runs.
     */
    private DropEntryDialog dropEntryDialog;

    @Execute
	public void execute(@Named("org.eclipse.ui.output.selection") final Schema schema,
			@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell) {
        UiTools.safeExecute(                        
                new ExceptionExecutable() {
                    
                    @Override
                    public void run() throws Exception {
                		// DWH and system schemas are skipped silently, with no dialog or message.
                		if (schema.isDwh() || schema.isSystem()) {
                			return;
                		}
                		List<Dependency> deps = backEnd.getDependencyService().findDependencies(schema);
                		// The same sorted list feeds both the permission extraction and the
                		// resource filter.
                		backEnd.getDependencyService().sortDependencies(deps);
                		List<PermissionDependency> permissionDeps = backEnd.getDependencyService().getPermissionDependencies(
                		                deps);
                		// Only these four types enter the resource set; any other dependency type
                		// is left out of it.
                		Set<Dependency> resourceDeps = backEnd.getDependencyService().filter(deps, 
                		                new Dependency.Type[] {
                		                    Dependency.Type.SCHEMA,
                		                    Dependency.Type.VIEW,
                		                    Dependency.Type.PROC,
                		                    Dependency.Type.TABLE
                		                });
                		dropEntryDialog = new DropEntryDialog(parentShell, permissionDeps, resourceDeps);
                		if (dropEntryDialog.open() == Window.OK) {
                			// announce the drop and show progress while the data source is removed
                			eventbroker.send("EVENTTOPIC_DATASOURCE_DROPPING_STARTED", schema);
                			// IEventBroker.send delivers synchronously, so listeners have handled
                			// both events before the removal is queued.
                			eventbroker.send("EVENTTOPIC_DATA_EXPLORER_TOGGLE_PROGRESS", true);
                			UiTools.safeRunAsync(                        
                			                new ExceptionExecutable() {
                			                    
                			                    @Override
                			                    public void run() throws Exception {
                			                        try {
                			                            backEnd.getDatasourceService().removeDatasource(schema.getName());
                			                            // Runs only if removeDatasource returned without
                			                            // throwing, so a failed removal leaves permissions
                			                            // untouched. syncExec runs the runnable on the
                			                            // display thread and waits for it.
                			                            Display.getDefault().syncExec(removeRolePermissions);
                			                        } finally {
                			                            // In finally so the progress indicator is turned off
                			                            // even when the removal or the permission cleanup
                			                            // fails.
                			                            eventbroker.send("EVENTTOPIC_DATA_EXPLORER_TOGGLE_PROGRESS", false);
                			                        }
                			                    }
                			                }, 
                			                "Can`t remove a data source", 
                			                () -> ServerVersion.getServerVersion(backEnd));
                		}                	        
                	}

                },                        
                "Can`t remove a data source",
                () -> ServerVersion.getServerVersion(backEnd));
    }
    
    /**
     * Turns the permissions checked in the dialog into Permission objects and removes them from
     * their roles. A BackEndException is reported here and does not reach the surrounding async
     * task.
     */
    private Runnable removeRolePermissions = new Runnable() {

        @Override
        public void run() {
            try {
                List<Permission> permissionsToRemove = backEnd.getDependencyService().retrievePermissions(
                        dropEntryDialog.getCheckedPermissions());
                backEnd.getUserService().removeRolePermissions(permissionsToRemove);
            } catch (BackEndException e) {
                ExceptionUtils.handleException(e, 
                        "Problem while removing data source",
                        () -> ServerVersion.getServerVersion(backEnd));
            }
        }
        
    };

    /**
     * VirtualSchema is tested first, so it is refused even where it would also pass the Schema
     * test. A null or non-schema selection gives false.
     */
    @CanExecute
    public boolean canExecute(IBackEnd backEnd,
            @Optional @Named("org.eclipse.ui.output.selection") Object selection) {
        if (selection instanceof VirtualSchema) {
            return false;
        }
        if (selection instanceof Schema) {
            return backEnd.isInitialized();
        }
        return false;
    }
}
