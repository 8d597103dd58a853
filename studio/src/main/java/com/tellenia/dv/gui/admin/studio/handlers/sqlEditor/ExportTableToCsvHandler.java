/*
 * Opens a CSV export dialog for the table taken from the workbench selection. It builds a query
 * that selects every column of that table, and the dialog receives it together with the injected
 * help, backend, notification and context services, which it uses for the export.
 */
package com.tellenia.dv.gui.admin.studio.handlers.sqlEditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvExportDialog;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class ExportTableToCsvHandler {
	@Inject private IHelpService helpService;
	@Inject private IBackEnd backEnd;
	@Inject private NotificationService notificationService;
	@Inject private IEclipseContext context;
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell, 
			@Named("org.eclipse.ui.selection") Table table) {
		// The table's full name goes through JDBCUtils.escape before being appended after "SELECT
		// * FROM ".
		String sql = new StringBuilder("SELECT * FROM ").append(JDBCUtils.escape(table.getFullName())).toString();
		CsvExportDialog dialog = new CsvExportDialog(parentShell, sql, helpService,
				backEnd, notificationService, context);
		dialog.open();
	}
	
}
