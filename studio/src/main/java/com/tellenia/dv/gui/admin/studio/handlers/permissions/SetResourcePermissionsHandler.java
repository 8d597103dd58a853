/*
 * Command handler that opens SetResourcePermissionsForm for the active selection and saves the
 * result. Dependency injection picks the execute overload matching the selection's type. A single
 * table or column is wrapped in a list and handled by the list overload, and a schema or top-level
 * container works on a schema. Each path reads roles and current permissions from the backend's
 * UserService, shows the form, and calls the matching update method only when the user confirms.
 * Exceptions are handled by UiTools.safeExecute, which also gets a callback that reads the server
 * version from the backend.
 */
package com.tellenia.dv.gui.admin.studio.handlers.permissions;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.ResourcePermission;
import com.tellenia.dv.gui.admin.backend.users.Role;
import com.tellenia.dv.gui.admin.backend.users.UserService;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.ColumnList;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;
import com.tellenia.dv.gui.admin.studio.ui.view.TopLevelContainer;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

public class SetResourcePermissionsHandler {
    
    /**
     * Shown in the resource column when the list does not hold exactly one item, e.g. two tables
     * selected.
     */
    private final static String SELECTED_PLACEHOLDER = "<selected>"; //$NON-NLS-1$
    
    @Inject
    IHelpService helpService;
    
    @Inject
    IBackEnd backend;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) Table table) {
	    execute(shell, new TableList(table));
	}
	
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) Column column) {
        execute(shell, new ColumnList(column));
    }
	
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) final TableList tables) {
    	UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                UserService us = backend.getUserService();

                // With one table, its full name is the placeholder; with any other count the
                // generic placeholder is used.
                String placeHolder = tables.size() == 1 ? tables.get(0).getFullName() : SELECTED_PLACEHOLDER;
                // Existing permissions come from findTablePermissions for the whole list.
                final List<ResourcePermission> permissions = showForm(shell, us.getRoles(), us.findTablePermissions(tables), placeHolder);
                // null means the form was not confirmed with "Set", so nothing is written back.
                if (permissions != null) {
                    us.updateTablePermissions(tables, permissions);
                }
            }
        }, "Unable to complete operation", () -> {
                return ServerVersion.getServerVersion(backend);
        });
    }
    
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) final ColumnList columns) {
    	UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                UserService us = backend.getUserService();

                // Same placeholder rule as for tables: a single column shows its full name.
                String placeHolder = columns.size() == 1 ? columns.get(0).getFullName() : SELECTED_PLACEHOLDER;
                // Existing permissions come from findColumnPermissions for the whole list.
                final List<ResourcePermission> permissions = showForm(shell, us.getRoles(), us.findColumnPermissions(columns), placeHolder);
                if (permissions != null) {
                    us.updateColumnPermissions(columns, permissions);
                }
            }
        }, "Unable to complete operation", () -> {
                return ServerVersion.getServerVersion(backend);
        });
    }
    
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) final Schema schema) {
    	UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                UserService us = backend.getUserService();
                // A schema is a single resource, so its name is always the placeholder.
                final List<ResourcePermission> permissions = showForm(shell, us.getRoles(), us.findSchemaPermissions(schema), schema.getName());
                if (permissions != null) {
                    us.updateSchemaPermissions(schema, permissions);
                }
            }
        }, "Unable to complete operation", () -> {
                return ServerVersion.getServerVersion(backend);
         });
    }
    
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) final TopLevelContainer<?> dwhStub) {
    	UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
                UserService us = backend.getUserService();
                // This selection type works on the backend's dwh schema rather than on the
                // selected object.
                Schema dwhSchema = backend.getSchemaService().getDwhSchema();
                // When the backend has no such schema, no form is shown and nothing changes.
                if (dwhSchema != null) {
                    final List<ResourcePermission> permissions = showForm(shell, us.getRoles(), us.findSchemaPermissions(dwhSchema), dwhSchema.getName());
                    if (permissions != null) {
                        us.updateSchemaPermissions(dwhSchema, permissions);
                    }
                }
            }
        }, "Unable to complete operation", () -> {
                return ServerVersion.getServerVersion(backend);
         });
    }
    
    /**
     * Blocks on open; returns the form's permission list when the user presses "Set" (OK_ID) and
     * null on cancel or close.
     */
    private List<ResourcePermission> showForm(Shell shell, List<Role> roles, List<ResourcePermission> existingPermissions, String resourceNamePlaceholder) {
        SetResourcePermissionsForm form = new SetResourcePermissionsForm(shell, helpService, roles, existingPermissions, resourceNamePlaceholder, backend);
        if(form.open() == IDialogConstants.OK_ID) {
            return form.getPermissions();
        } else {
            return null;
        }
    }
}
