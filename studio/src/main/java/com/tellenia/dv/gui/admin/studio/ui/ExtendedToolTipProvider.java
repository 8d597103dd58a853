package com.tellenia.dv.gui.admin.studio.ui;

import org.eclipse.jface.viewers.ViewerCell;

/**
 * Provide tooltip text for selected cell.
 */
public abstract class ExtendedToolTipProvider {
	/**
	 * Chooses which widget shows the tooltip text: a plain Text, or a read-only SQL editor.
	 */
	public static enum TooltipContentType {
		/** plain text */
		TEXT,
		/** formated sql text */
		SQL
	}

	/**
	 * Get tool tip text for provided cell.
	 * 
	 * @param cell
	 *            Cell in a viewer for which the tool tip is asked.
	 */
	public abstract String getToolTip(ViewerCell cell);

	/**
	 * Type of content which will be displayed in tooltip. The implementation
	 * depends on selected cell in viewer.
	 * 
	 * @param cell
	 *            Cell in viewer for which the content type is asked.
	 * @return Content type of tool tip shell.
	 */
	public TooltipContentType getContentType(ViewerCell cell) {
		return TooltipContentType.TEXT;
	}
}
