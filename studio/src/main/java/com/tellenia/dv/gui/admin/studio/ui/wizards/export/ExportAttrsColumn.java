/*
 * Selects which attribute table column the comparator sorts by.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

public enum ExportAttrsColumn {
	
	RESOURCE,
	ATTRIBUTE,
	VALUE;

}
