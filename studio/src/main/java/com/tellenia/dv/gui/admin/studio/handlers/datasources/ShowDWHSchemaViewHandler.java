/*
 * Opens the DWH schema view part, identified by the part id this handler returns to
 * AbstractOpenPartHandler.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.studio.handlers.AbstractOpenPartHandler;

public class ShowDWHSchemaViewHandler extends AbstractOpenPartHandler {

	@Override
	public String getPartId() {
		return "com.tellenia.dv.gui.admin.studio.part.DWHSchemaView";
	}
}
