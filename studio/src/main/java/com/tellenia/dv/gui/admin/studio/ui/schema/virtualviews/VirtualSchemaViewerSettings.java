/*
 * Schema viewer settings for virtual schemas, with the original description always turned off.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews;

import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;

public class VirtualSchemaViewerSettings extends SchemaViewerSettings {
	@Override
	public boolean getShowOriginalDescription() {
		return false;
	}
}
