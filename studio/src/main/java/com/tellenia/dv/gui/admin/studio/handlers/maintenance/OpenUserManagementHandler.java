/*
 * Opens the user management part, whose id getPartId supplies to AbstractOpenPartHandler.
 */
package com.tellenia.dv.gui.admin.studio.handlers.maintenance;

import com.tellenia.dv.gui.admin.studio.handlers.AbstractOpenPartHandler;

public class OpenUserManagementHandler extends AbstractOpenPartHandler {

	@Override
	public String getPartId() {
		return "com.tellenia.dv.gui.admin.studio.part.users";
	}
}
