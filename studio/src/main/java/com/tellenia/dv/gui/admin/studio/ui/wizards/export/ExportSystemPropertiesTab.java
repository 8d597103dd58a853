/*
 * Offers server system property keys for export through the string-table export base class.
 * fetchInput runs a query that selects only propKey and keeps the rows; initInput reduces each row
 * to its first value and sets those keys as viewer input; doExport passes the checked keys to the
 * export service. fetchInput has to run before initInput, because the key extraction iterates the
 * stored rows.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.graphics.Image;

public class ExportSystemPropertiesTab extends AbstractStringTableExportTab implements DataFetch {

	private static Logger logger = LogManager.getLogger(ExportSystemPropertiesTab.class);

	private List<List<String>> inputRows;

	public ExportSystemPropertiesTab() {
		super("System Properties");
	}

	@Override
	protected void doExport(StringBuilder builder, List<String> systemProperties, String sepparator) throws BackEndException {
		backEnd.getExportService().exportSystemProperties(builder, systemProperties, sepparator);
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
				// If inputRows is still null because the fetch failed or never ran, the loop below
				// throws inside this block, and safeExecute receives the exception.
				viewer.setInput(getSystemProprtyKeys(inputRows));
			}
		}, "Unable to retrieve the list of systemProperty keys", ()->ServerVersion.getServerVersion(backEnd));

	}

	@Override
	protected void checkAllUsed(boolean checked) {
	}

	private List<String> getSystemProprtyKeys(List<List<String>> rows) throws BackEndException {
		List<String> propKeys = new ArrayList<>();
		for (List<String> row : rows) {
			// Each row holds only the propKey column, so a row ["foo"] yields the key "foo".
			propKeys.add(row.get(0));
		}
		return propKeys;
	}

	@Override
	public void fetchInput() {
		try {
			inputRows = backEnd.getQueryService().getRows("SELECT propKey FROM SYSADMIN.SystemProperties", 1);
		} catch (BackEndException e) {
			// A failure is only logged, and the previously fetched rows, possibly null, are kept.
			logger.error("Exception happened while retrieving the system properties", e);
		}
		
	}
	
	@Override
	public void refreshTabView() {
		initInput(listViewer);
		listViewer.refresh();
		
	}
}
