/*
 * Lists three distribution styles, each with a capitalized display name.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.TypeUtils;

public enum RedshitDistStyle {
	ALL, EVEN, KEY;
	public String getDisplayName () {
		return TypeUtils.capitalize(toString().toLowerCase());
	}
}
