package com.tellenia.dv.gui.admin.studio.ui.dependency;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of the dependency tree: the input is the collection of root TreeElements, and each
 * element gives its own children and parent.
 */
final class TreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        // The viewer input must be a Collection of root elements; any other input throws
        // ClassCastException here.
        return ((Collection<?>) inputElement).toArray();
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        return ((TreeElement) parentElement).getChildren().toArray();
    }

    @Override
    public Object getParent(Object element) {
        return ((TreeElement) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        // Asks the element directly, so an empty children list shows no expand arrow.
        return !((TreeElement) element).getChildren().isEmpty();
    }
}
