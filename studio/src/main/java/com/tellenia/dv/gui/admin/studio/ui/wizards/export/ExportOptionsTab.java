/*
 * Builds the Options tab, a checkbox table of default option names taken from the server
 * preferences service. `fetchInput` stores those names, and `initInput`, called again by
 * `refreshTabView`, sets them as the viewer's input. `doExport` records the options it was given
 * and forwards them, together with the maintenance-mode flag, to the export service.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.graphics.Image;

public class ExportOptionsTab extends AbstractStringTableExportTab implements DataFetch {
    
	private static Logger logger = LogManager.getLogger(ExportOptionsTab.class);
	/**
	 * Holds whatever `getDefaultOptionNames` returned; it is null until a fetch succeeds and keeps
	 * its old value after a failed one.
	 */
	private Object inputDefaultOption;
    
    public ExportOptionsTab() {
        super("Options");
    }
    
    private boolean isMaintenanceMode;

	/**
	 * Null until `doExport` runs; afterwards it holds the list from the latest export.
	 */
	private List<String> exportedOptions;
    
    public void setMaintenanceMode(boolean isMaintenanceMode) {
        this.isMaintenanceMode = isMaintenanceMode;
    }
    
    public List<String> getExportedOptions() {
        return exportedOptions;
    }
    
    @Override
    protected void doExport(StringBuilder builder, List<String> options, String separator) throws BackEndException {
        // Stored before the service call, so the getter reports the attempted list even if the
        // export throws.
        this.exportedOptions = options;
        backEnd.getExportService().exportDefaultValues(builder, options, separator, isMaintenanceMode);
    }
    

    @Override
    protected Image getImage() {
        return UiTools.getPNGImage("option");
    }
   
    @Override
    protected void initInput(CheckboxTableViewer viewer) {
        UiTools.safeExecute(new ExceptionExecutable() {
            
            @Override
            public void run() throws Exception {
                viewer.setInput(inputDefaultOption);
            }
        }, "Unable to retrieve the list of options", () -> {return ServerVersion.getServerVersion(backEnd);});
    }
    
    /**
     * Options have no notion of "used", so select-all-used does nothing here.
     */
    @Override
    protected void checkAllUsed(boolean checked) {}

	@Override
	public void fetchInput() {
		try {
			// Unlike the optimizations tab this call is not wrapped in `syncExec`; a failure is
			// logged and the previous value stays.
			this.inputDefaultOption = this.backEnd.getServerPreferencesService().getDefaultOptionNames();
		} catch (BackEndException e) {
			logger.error("Exception happened while retrieving the options", e);
		} 
	}

	@Override
	public void refreshTabView() {
		this.initInput(listViewer);
		listViewer.refresh();
		
	}
}
