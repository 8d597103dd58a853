/*
 * Allows editing only for checked GAParamElements. getValue passes the element itself to the cell
 * editor, and modify relabels the tree item with the edited element's display name.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TreeItem;

public class GAParamCellModifier implements ICellModifier {


	@Override
	public void modify(Object element, String property, Object value) {
		// JFace passes the TreeItem here, not the model element, so the cast targets the item.
		if (value instanceof GAParamElement) {
			((TreeItem) element).setText(((GAParamElement) value).getDisplayName());
		}
	}

	@Override
	public Object getValue(Object element, String property) {
		return element;
	}

	@Override
	public boolean canModify(Object element, String property) {
		if (element instanceof GAParamElement) {
			if (((GAParamElement) element).isChecked()){
				return true;
			}
		}
		return false;
	}


}
