/*
 * Export tab listing published schema tables by full name. fetchInput refreshes the published
 * schema and stores the names, and initInput hands them to the table. export reads the checked
 * rows from the viewer on the UI thread and sends them to the export service, bypassing the base
 * class's checked-name map and doExport.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ExportDataShopTab extends AbstractStringTableExportTab implements DataFetch{
	
	private static Logger logger = LogManager.getLogger(ExportDataShopTab.class);
	
	/**
	 * Full table names from the last successful fetchInput.
	 */
	private List<String> inputPublishedObjects;
	
	public ExportDataShopTab() {
		super("Web Business Data Shop");
	}
	
	@Override
	public void export(StringBuilder builder, String separator)
			throws BackEndException {
		final MutableObject<Object[]> holder = new MutableObject<>();
		// syncExec runs on the UI thread and waits, so export may be called from another thread;
		// the holder carries the array out.
		Display.getDefault().syncExec(()-> holder.setValue(listViewer.getCheckedElements()));

		List<String> dataShopObjects = Arrays.stream(holder.getValue())
		.map(String.class::cast)
		.collect(Collectors.toList());
		backEnd.getExportService().exportDataShop(builder, separator, dataShopObjects);
	}

	@Override
	protected void doExport(StringBuilder builder, List<String> names,
			String separator) throws BackEndException {
	}

	@Override
	protected Image getImage() {
		// No icon is shown beside the names.
		return null;
	}


	@Override
	protected void initInput(CheckboxTableViewer tableViewer) {
		// Replaces the label provider the base class set earlier with a plain one, so each row
		// shows its name and no icon.
		tableViewer.setLabelProvider(new LabelProvider());
		UiTools.safeExecute(()-> tableViewer.setInput(inputPublishedObjects),
		"Can't fetch Web Business Data Shop objects from the server",()->ServerVersion.getServerVersion(backEnd));
	}

	@Override
	protected void checkAllUsed(boolean checked) {
	}
	
	@Override
	protected String getSelectAllTitle() {
		return "Select all Web Business Data Shop objects";
	}
	
	public void fetchInput(){
		try {
			// Refreshed first so the table list matches the server; if either call throws
			// BackEndException the error is logged and the old list kept.
			backEnd.getSchemaService().refreshPublishedSchema();
			inputPublishedObjects = backEnd.getSchemaService().getPublishedObjectsSchema().getTables().stream()
			.map(t -> t.getFullName()).collect(Collectors.toList());
		} catch (BackEndException e) {
			logger.error("Exception happened while retrieving the data shops", e);
		}
	}
	
	@Override
	public void refreshTabView() {
		// Reapplies the last fetched names before the rows are redrawn.
		initInput(listViewer);
		listViewer.refresh();
	}

}
