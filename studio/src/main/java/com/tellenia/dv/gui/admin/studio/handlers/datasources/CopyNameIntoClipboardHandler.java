/*
 * Copies the name of the selected schema, table or column to the clipboard. Injection picks the
 * execute overload that matches the type of the active selection.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CopyNameIntoClipboardHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Schema schema) {
		UiTools.copyToClipBoard(schema.getName());
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Table table) {
		// Tables are copied by full name, while schemas and columns are copied by plain name.
		UiTools.copyToClipBoard(table.getFullName());

	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Column column) {
		UiTools.copyToClipBoard(column.getName());

	}

}
