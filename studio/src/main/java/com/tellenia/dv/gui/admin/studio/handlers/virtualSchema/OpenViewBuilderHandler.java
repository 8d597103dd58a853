/*
 * Opens the view builder dialog, creating it by injection from the handler's context and
 * optionally prefilling it with tables. On OK the dialog's model either becomes a view imported
 * straight through the schema service, with a confirmation message, or its SQL is handed to the
 * open-SQL-editor command. Afterwards the dialog is closed and its class removed from the context.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.ViewBuilderDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class OpenViewBuilderHandler {
	
	@Inject
    private ECommandService commandService;
    @Inject
    private EHandlerService handlerService;
    
    @Inject
    private IBackEnd backEnd;
	
	@Execute
    public void execute(IEclipseContext context) {
    	openBuilder(context, null);
    }
    
    /**
     * Each call builds a new dialog through ContextInjectionFactory. dialog.open blocks until the
     * user closes it and returns the button status.
     */
    protected void openBuilder(IEclipseContext context, List<Table> tables){
    	
    	ViewBuilderDialog dialog = ContextInjectionFactory.make(ViewBuilderDialog.class, context);
		
		int status = dialog.open(tables);
		
		if (status == Dialog.OK) {
			if (dialog.shouldCreateView()) {
				String sql = dialog.getModel().toSQL();
                UiTools.safeExecute(() -> {
                    backEnd.getSchemaService().importView(sql);
                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "View builder",
                            String.format("The view %s has been created.", dialog.getModel().getFullName()));

                }, "Can`t import view.", () -> ServerVersion.getServerVersion(backEnd));
                // Returning here skips the dialog.close and context.remove steps below, which run
                // only for the cancel and SQL-editor paths.
                return;
			} else {
				// The SQL goes to the editor command as its query, with the custom-name parameter
				// set to "IGNORE_CUSTOM_NAME" and showquery set to "true".
				Map<String, Object> createViewParams = new HashMap<String, Object>();
		    	createViewParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", dialog.getModel().toSQL());
		    	createViewParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.customname", "IGNORE_CUSTOM_NAME");
		    	createViewParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", "true");
		    	
		    	ParameterizedCommand command = commandService.createCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor", createViewParams);
		        handlerService.executeHandler(command);
			}
		}
		
		dialog.close();
		context.remove(ViewBuilderDialog.class);
    }
	
	/**
	 * The command is enabled only after the backend is initialized.
	 */
	@CanExecute
	public boolean backEndInitialized(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
