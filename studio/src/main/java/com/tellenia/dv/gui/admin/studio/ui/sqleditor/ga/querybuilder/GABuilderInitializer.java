/*
 * Opens the Google Analytics query builder and returns the SQL it builds. openBuilder first loads
 * the metadata from the backend under a modal progress dialog, and fails when none comes back. It
 * then shows GAQueryBuilderDialog with that metadata and, on OK, renders the dialog's query model
 * with toSQL(true). Any failure goes through UiTools.safeExecute with a fixed message and a
 * supplier for the server version. resultSql is kept as a field because the anonymous executable
 * has to write it, and openBuilder resets it on every call.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.google.GAMetadata;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class GABuilderInitializer {
	private Shell shell;
	private IBackEnd backEnd;
	private IHelpService helpService;
	private String resultSql;
	public GABuilderInitializer(IBackEnd backEnd, IHelpService helpService, Shell shell) {
		this.backEnd = backEnd;
		this.helpService = helpService;
		this.shell = shell;
	}

	public String openBuilder(){
		// Reset so that a cancelled run cannot return the SQL from an earlier call.
		resultSql = null;
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
					final Map<String, GAMetadata> gaMetadata = fetchMetadataAsynch();
					GAQueryBuilderDialog gaQueryDlg = new GAQueryBuilderDialog(shell, helpService, gaMetadata, backEnd);
					if(gaQueryDlg.open() == Window.OK){
						resultSql = gaQueryDlg.getQueryModel().toSQL(true);
					}					
				}
		}, "Unable to initialize Google Analytics query builder", () -> ServerVersion.getServerVersion(backEnd));
		// Stays null unless the dialog was closed with OK.
		return resultSql;
	}


	private Map<String, GAMetadata> fetchMetadataAsynch() throws Exception {
		// Final so the runnable can fill it; LinkedHashMap keeps the iteration order of the map
		// the backend returns.
		final Map<String, GAMetadata> metadata = new LinkedHashMap<String, GAMetadata>();
		
		// fork=true runs the fetch off the UI thread and cancelable=false hides cancel; the call
		// blocks until the runnable ends.
		new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
			
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Retrieve profiles and metadata", IProgressMonitor.UNKNOWN);
					try {
						metadata.putAll(backEnd.getGoogleService().getMetadata());
					} catch (BackEndException e) {
						// IRunnableWithProgress.run may throw only these types, so the backend
						// error is wrapped; ProgressMonitorDialog.run rethrows it to
						// fetchMetadataAsynch's caller.
						throw new InvocationTargetException(e);
					}
					monitor.done();
				}
			});
		if (metadata.isEmpty()){
			throw new Exception("No Google Analytics sources found on the server. Please ensure that you have added at least one Google Analytics data source.");
		}
		return metadata;
	}
	
	
}
