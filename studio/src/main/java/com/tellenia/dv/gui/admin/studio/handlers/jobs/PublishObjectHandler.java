/*
 * Publishes the selected table or tables through the schema service, using the backEnd inherited
 * from AbstractHandler. Both overloads publish each table by its full name and then refresh the
 * published schema once. They then send a synchronous table-UI refresh event and show a "tables
 * published" notification.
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

public class PublishObjectHandler extends AbstractHandler {

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private NotificationService notificationService;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final Table table) {
		UiTools.safeExecute(() -> {
			backEnd.getSchemaService().publishObject(table.getFullName());
			backEnd.getSchemaService().refreshPublishedSchema();
			eventBroker.send("EVENTTOPIC_TABLEUI_REFRESH", true);
			notificationService.info(Notification.Info.TABLES_PUBLISHED);
		}, "Error happened during object publishing.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final List<Table> tables) {
		UiTools.safeExecute(() -> {
			// Tables are published one at a time; an exception from one ends the loop, earlier
			// publish calls are not undone here, and the refresh, event and notification are
			// skipped.
			for(Table table : tables) {
				backEnd.getSchemaService().publishObject(table.getFullName());
			}
			// The refresh runs once after the whole loop, not once per table.
			backEnd.getSchemaService().refreshPublishedSchema();
			eventBroker.send("EVENTTOPIC_TABLEUI_REFRESH", true);
			notificationService.info(Notification.Info.TABLES_PUBLISHED);
		}, "Error happened during objects publishing.", () -> ServerVersion.getServerVersion(backEnd));
	}
}
