/*
 * Drops selected virtual views, procedures and functions after the user confirms. It collects and
 * sorts the dependencies of every selected non-function element. These are split into permission
 * dependencies and resource dependencies of schema, view, procedure or table type, and both sets
 * are shown in DropEntryDialog. On OK each element is dropped by its kind, and the role
 * permissions the user left checked are removed afterwards.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.dependecy.DependencyService;
import com.tellenia.dv.gui.admin.backend.dependecy.PermissionDependency;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.users.Permission;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.DropEntryDialog;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class DeleteVirtualElementsHandler {
	
	@Inject
	IHelpService helpService;
	
	@Inject 
	IBackEnd backend;
	
	
	@Execute
	public void execute(@Named("org.eclipse.ui.selection") final Table table) {
		// A single Table is wrapped in a one-element TableList so both selection shapes share one
		// path.
		execute(new TableList(table));
	}
	
	@Execute
	public void execute(@Named("org.eclipse.ui.selection") final TableList tables) {
		
		UiTools.safeExecute(new ExceptionExecutable() {
		@Override
		public void run() throws  Exception {
			DependencyService dependencyService = backend.getDependencyService();
			List<Dependency> deps = new ArrayList<>();
			for (Table table : tables) {
				// Functions are skipped for the dependency lookup only; they are still dropped
				// below through dropFunction.
				if(table.isFunction()) {
					continue;
				}
				deps.addAll(dependencyService.findDependencies(table));
			}
			// The list is sorted before the permission and resource subsets are taken from it.
			dependencyService.sortDependencies(deps);
			List<PermissionDependency> permissionDeps = dependencyService.getPermissionDependencies(deps);
			Set<Dependency> resourceDeps = dependencyService.filter(deps, new Dependency.Type[]{Dependency.Type.SCHEMA, 
					Dependency.Type.VIEW, Dependency.Type.PROC, Dependency.Type.TABLE});
			DropEntryDialog dropEntryDialog = new DropEntryDialog(Display.getCurrent().getActiveShell(), permissionDeps, resourceDeps);
			if (dropEntryDialog.open() == Window.OK) {
				for (Table table:tables) {
					// The PROCEDURE type is tested first, so a procedure goes to
					// dropVirtualProcedure even if isFunction would also hold; anything that is
					// neither is dropped as a view.
					if (table.getType()==Table.Type.PROCEDURE) {
						backend.getSchemaService().dropVirtualProcedure(table);
					} else if (table.isFunction()) {
						backend.getSchemaService().dropFunction(table);
					} else {
						backend.getSchemaService().dropVirtualView(table);
					}
				}
				// Permission removal runs after all drops and covers only the permission entries
				// checked in the dialog; if any drop throws, no permissions are removed.
				List<Permission> permissionsToRemove = dependencyService.retrievePermissions(dropEntryDialog.getCheckedPermissions());
				backend.getUserService().removeRolePermissions(permissionsToRemove);
			}
		}
		
	}, "Can`t drop selected elements.",()-> ServerVersion.getServerVersion(backend));
		
		
	}
	


	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
