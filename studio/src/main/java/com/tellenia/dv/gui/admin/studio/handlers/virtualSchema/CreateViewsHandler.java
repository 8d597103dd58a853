/*
 * Creates virtual views over the selected source table or tables. Each execute overload fetches
 * the current virtual schemas and opens CreateViewsDialog. Only on OK does it send the chosen
 * schema, the table info and the asterisk projection preference to the schema service, and
 * cancelling does nothing. Both bodies run inside UiTools.safeExecute, which receives the error
 * text and a supplier of the server version for its failure handling.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.TableInfo;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class CreateViewsHandler {

	@Inject
	IHelpService helpService;
	
	@Inject 
	IBackEnd backend;
	
	/**
	 * Read from the preference store under this key and passed unchanged to both backend create
	 * calls.
	 */
	@Inject
	@Preference("ui.general.asteriskSqlProjection")
	private boolean asteriskSqlProjection;
	
	
	/**
	 * Handles a single Table selection and calls createVirtualView; the TableList overload below
	 * calls createVirtualViews with the whole list.
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
						@Named("org.eclipse.ui.selection")	final Table table) {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				List<VirtualSchema> virtualSchemas = backend.getSchemaService().getVirtualSchemas();
				CreateViewsDialog dialog = new CreateViewsDialog(shell, helpService, virtualSchemas);
				if (dialog.open() == Window.OK){
					backend.getSchemaService().createVirtualView(dialog.getDestinationSchema(),TableInfo.from(table), asteriskSqlProjection);
				}
			}
		}, "Can`t complete operation.", ()-> ServerVersion.getServerVersion(backend));
	}
	
	
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
						@Named("org.eclipse.ui.selection")	final TableList tables) {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				List<VirtualSchema> virtualSchemas = backend.getSchemaService().getVirtualSchemas();
				CreateViewsDialog dialog = new CreateViewsDialog(shell, helpService, virtualSchemas);
				if (dialog.open() == Window.OK){
					backend.getSchemaService().createVirtualViews(dialog.getDestinationSchema(),TableInfo.from(tables), asteriskSqlProjection);
				}
			}
		}, "Can`t complete operation.", ()-> ServerVersion.getServerVersion(backend));
	}
	
	
	
	
	
	/**
	 * The command is enabled only when the backend is initialized, since every path starts with a
	 * schema service call.
	 */
	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
