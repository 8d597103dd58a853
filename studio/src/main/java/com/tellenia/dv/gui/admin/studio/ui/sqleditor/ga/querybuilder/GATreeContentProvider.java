package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree of a list of GACategory: the categories at the top, each with its elements below.
 */
public class GATreeContentProvider implements ITreeContentProvider {

	/**
	 * Starts empty, so getParent returns null for every element until an input list is set.
	 */
	private List<?> categories = Collections.emptyList();

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any input other than a List counts as empty, so getParent then finds no parent.
		categories = newInput instanceof List ? (List<?>) newInput : Collections.emptyList();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof List ? ((List<?>) inputElement).toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return parentElement instanceof GACategory ? ((GACategory) parentElement).getElements().toArray() : new Object[0];
	}

	/**
	 * An element's parent is the category of the input that holds it.
	 */
	@Override
	public Object getParent(Object element) {
		// When an element sits in more than one category, the first category in list order is
		// returned.
		for (Object category : categories) {
			if (category instanceof GACategory && ((GACategory) category).getElements().contains(element)) {
				return category;
			}
		}
		// Reached for top-level categories and for elements that no category of the current input
		// holds.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof GACategory && !((GACategory) element).getElements().isEmpty();
	}
}
