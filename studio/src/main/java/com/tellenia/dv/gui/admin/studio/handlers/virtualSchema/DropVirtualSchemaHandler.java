/*
 * Drops the selected virtual schema after confirmation, except the schema named views, which is
 * refused with an information dialog. After OK it uses event broker topics to announce the drop
 * and turn on the data explorer progress indicator, then runs the drop asynchronously.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.DropEntryDialog;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class DropVirtualSchemaHandler {
	@Inject
	private IBackEnd backEnd;
	
	@Inject
	private IEventBroker eventBroker;
	
	@Execute
	public void execute(@Named("org.eclipse.ui.output.selection") final VirtualSchema schema,
	        			@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
		// The comparison ignores case, so views, Views and VIEWS are all refused.
		if (schema.getName().toUpperCase().equals("views".toUpperCase())) {
			MessageDialog.openInformation(shell, "Default schema notice",
					"You are trying to delete 'views' schema , however, this is a system virtual schema and cannot be deleted.");
			return;
		} else {
			// No dependency lists are gathered for a schema, so the dialog works as a plain
			// confirmation.
			DropEntryDialog dialog = new DropEntryDialog(shell, Collections.emptyList(), Collections.emptyList());
			if(dialog.open() == Window.OK) {
				eventBroker.send("EVENTTOPIC_DATASOURCE_DROPPING_STARTED", schema);
				eventBroker.send("EVENTTOPIC_DATA_EXPLORER_TOGGLE_PROGRESS", true);
				UiTools.safeRunAsync( () -> {
					try {
						backEnd.getSchemaService().dropVirtualSchema(schema);
					} finally {
						eventBroker.send("EVENTTOPIC_DATA_EXPLORER_TOGGLE_PROGRESS", false);
					}
				}, "Unable to drop virtual schema", ()-> ServerVersion.getServerVersion(backEnd));
			}		
		}
	}
	
    @CanExecute
	public boolean canExecute(IBackEnd backEnd,
	        @Optional @Named("org.eclipse.ui.output.selection") final Object selection) {
	    // Because of @Optional, a missing selection arrives as null, and instanceof then yields
	    // false, so the command is disabled.
	    if (selection instanceof VirtualSchema) {
	        return backEnd.isInitialized();
	    }
	    return false;
	}   
}
