/*
 * Removes the analytical storage datasource after the user confirms. It asks the injected
 * notification service for confirmation and, only on a yes, looks up the current DWH alias and
 * removes that datasource through the backend, with failures routed through UiTools.safeExecute.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;

public class RemoveDwhHandler {
	@Inject
	NotificationService notificitonService;
	@Inject
	IBackEnd backEnd;

	@Execute
	public void execute() {
		if (this.notificitonService.confirm(Notification.Confirm.REMOVE_DWH)) {
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					// The alias is read here, after confirmation, so the removal targets whatever
					// datasource is current at that moment.
					String dwhAlias = RemoveDwhHandler.this.backEnd.getDatasourceService().getDwhAlias();
					RemoveDwhHandler.this.backEnd.getDatasourceService().removeDatasource(dwhAlias);

				}
			}, "Can`t remove a Analytical Storage", () -> ServerVersion.getServerVersion(backEnd));
		}
	}
}
