/*
 * Withdraws the selected table or tables from publication through the schema service, using the
 * backEnd inherited from AbstractHandler. Each overload unpublishes by full name and then
 * refreshes the published schema once. It then sends a synchronous table-UI refresh event and
 * shows a "tables unpublished" notification.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.handlers.AbstractHandler;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;

public class UnpublishObjectHandler extends AbstractHandler {

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private NotificationService notificationService;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final List<Table> tables) {
		UiTools.safeExecute(() -> {
			// An exception from one table ends the loop; earlier unpublish calls are not undone,
			// and the refresh, event and notification do not happen.
			for(Table table : tables) {
				backEnd.getSchemaService().unpublishObject(table.getFullName());
			}
			// A single refresh follows all tables rather than one per table.
			backEnd.getSchemaService().refreshPublishedSchema();
			eventBroker.send("EVENTTOPIC_TABLEUI_REFRESH", true);
			notificationService.info(Notification.Info.TABLES_UNPUBLISHED);
		}, "Error happened during objects unpublishing.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final Table table) {
		UiTools.safeExecute(() -> {
			// Unlike the list overload, only this one table's full name is sent before the same
			// refresh, event and notification.
			backEnd.getSchemaService().unpublishObject(table.getFullName());
			backEnd.getSchemaService().refreshPublishedSchema();
			eventBroker.send("EVENTTOPIC_TABLEUI_REFRESH", true);
			notificationService.info(Notification.Info.TABLES_UNPUBLISHED);
		}, "Error happened during object unpublishing.", () -> ServerVersion.getServerVersion(backEnd));
	}
}
