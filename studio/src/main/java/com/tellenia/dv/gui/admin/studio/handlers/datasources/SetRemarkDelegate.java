/*
 * Applies an edited description to a table or column passed in as plain objects. The text goes to
 * the schema service only when it differs from the current description; any other element type is
 * ignored, and failures go through UiTools.safeExecute.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

public class SetRemarkDelegate {

	private IBackEnd backEnd;

	public SetRemarkDelegate(IBackEnd backEnd) {
		this.backEnd = backEnd;
	}

	public void setRemark(Object element, Object userInputValue) {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				if (element instanceof Table) {
					Table table = (Table) element;
					// The input is compared through its toString form, so a value equal to the
					// current description causes no backend call.
					if (!table.getDescription().equals(userInputValue.toString())) {
						SetRemarkDelegate.this.backEnd.getSchemaService()
								.setRemark(table, userInputValue.toString());
					}
				} else if (element instanceof Column) {
					Column column = (Column) element;
					if (!column.getDescription().equals(userInputValue.toString())) {
						SetRemarkDelegate.this.backEnd.getSchemaService()
								.setRemark(column, userInputValue.toString());
					}
				}
			}
		}, "Can't set description for the given element", () -> ServerVersion.getServerVersion(backEnd));
	}
}
