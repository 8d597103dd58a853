/*
 * Renders tree cells for categories and elements. A category shows its name. An element shows its
 * UI name or its field name, depending on the model's useUiNames, and is greyed out when disabled.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class GAElementsLabelProvider extends StyledCellLabelProvider {

	private final GAQueryModel gaQueryModel;

	public GAElementsLabelProvider(GAQueryModel gaQueryModel) {
		this.gaQueryModel = gaQueryModel;
	}

	@Override
	public void update(ViewerCell cell) {
		// Stays false for categories, so they always get the normal foreground.
		boolean disabled = false;
		Object element = cell.getElement();
		if (element instanceof GACategory) {
			cell.setText(((GACategory) element).getName());
		}
		if (element instanceof GAElement) {
			GAElement gaElement = (GAElement) element;
			String text = this.gaQueryModel.useUiNames() ? gaElement.getUiName() : gaElement.getDisplayName();
			cell.setText(text);
			disabled = gaElement.isDisabled();
		}

		if (disabled) {
			// Display.getCurrent() is non-null only on the UI thread, where JFace calls update.
			cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		} else {
			cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		}
	}
}
