/*
 * Opens the index management dialog for the selected warehouse table. Failures are routed through
 * UiTools.safeExecute with an error message and a server version supplier. The command is enabled
 * only while the back end is initialized.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.dwhIndexes.DwhIndexDialog;
import com.tellenia.dv.gui.admin.studio.ui.view.dwhIndexes.DwhIndexModel;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.widgets.Shell;

public class ManageDwhTableIndexesHandler {

	@Inject
	IBackEnd backEnd;

	@Inject
	private IHelpService helpService;

	@Inject
	ESelectionService selectionService;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) final Table dwhTable) {

		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				// The model is built inside the safe block, so a failure while loading the table's
				// index data is reported by safeExecute rather than thrown out of the handler.
				DwhIndexModel model = new DwhIndexModel(backEnd, dwhTable);

				DwhIndexDialog dlg = new DwhIndexDialog(shell, model, helpService);
				dlg.open();
			}
		}, "Can't initialize index management form.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@CanExecute
	public boolean backEndInitialized(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
