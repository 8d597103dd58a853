/*
 * Keeps the view builder's current selection as a list of objects and notifies listeners each time
 * it is replaced. Readers get copies, and the type queries let callers act only when every
 * selected object passes one class check.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewBuilderSelectionManager extends DomainBean {
	
	public static String SELECTION_PROPERTY = "selection";
	
	private final List<Object> selectionList = new ArrayList<>();

	public List<Object> getSelection() {
		// Returns a fresh list, so callers can change it without altering the stored selection.
		return new ArrayList<Object>(selectionList);
	}

	public boolean isEmpty() {
		return selectionList.isEmpty();
	}

	public void clearSelection() {
		setSelection(null);
	}

	public void setSelection(List<?> selection) {
		selectionList.clear();
		if (selection != null) selectionList.addAll(selection);
		firePropertyChange(new PropertyChangeEvent(this, SELECTION_PROPERTY, null, getSelection()));
	}
	
	public void setSelection(Object selection) {
		selectionList.clear();
		if (selection != null) selectionList.add(selection);
		firePropertyChange(new PropertyChangeEvent(this, SELECTION_PROPERTY, null, getSelection()));
	}

	public <T> boolean isSelectionOfType(Class<T> clazz) {
		// An empty selection matches no type, so getTypedSelection then returns an empty list.
		if (selectionList.isEmpty()) return false;
		for (Object obj : selectionList) {
			if (!obj.getClass().isAssignableFrom(clazz)) return false;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<T> getTypedSelection(Class<T> clazz) {
		if (isSelectionOfType(clazz)) return (List<T>) getSelection();
		return Collections.emptyList();
	}
}
