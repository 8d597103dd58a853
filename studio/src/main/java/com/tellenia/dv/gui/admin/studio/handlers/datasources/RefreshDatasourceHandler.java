/*
 * Refreshes the metadata of one data source, identified by the selected schema's name, as a
 * long-running task with an empty progress label. A selected SchemaChild is resolved to its schema
 * and then goes through the same path.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.view.SchemaChild;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class RefreshDatasourceHandler {

    @Execute
    public void execute(@Named("org.eclipse.ui.output.selection") final Schema schema, final IBackEnd backEnd,
            @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
        
        UiTools.runLongRunningTask(shell,
                new ExceptionExecutable() {

                    @Override
                    public void run() throws Exception {
                        // The backend call takes only the schema name, not the Schema object.
                        backEnd.getDatasourceService().refreshDatasourceMetadata(schema.getName());
                    }

                }, "Error while Refreshing the metadata", "", 
                () -> ServerVersion.getServerVersion(backEnd));
    }
    
    @Execute
    public void execute(@Named("org.eclipse.ui.output.selection") final SchemaChild schemaChild,
    	final IBackEnd backEnd, @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {
        // Delegates to the Schema overload with the schema returned by getSchema.
        execute(schemaChild.getSchema(), backEnd, shell);
    }

	/**
	 * Enabled only when the backend is initialized.
	 */
	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
	
}
