/*
 * Supplies a JFace tree viewer with a two-level tree. The top level lists the input model's
 * datasources followed by its categories, and only categories have children. inputChanged stores
 * the model, and getElements reads it, so the viewer input must be set before elements are
 * requested.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

final class DatasourceTreeContentProvider implements ITreeContentProvider {
    private DatasourceTreeModel model;

    public void dispose() {
    }

    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof DatasourceCategory) {
            DatasourceCategory category = (DatasourceCategory) parentElement;
            // Sorts children by lower-cased display name. A TreeSet keeps one entry per distinct
            // key, so two members whose names differ only in case would show once.
            SortedSet<Datasource> datasources = new TreeSet<Datasource>(new Comparator<Datasource>() {

                @Override
                public int compare(Datasource dataSource1, Datasource dataSource2) {
                    return dataSource1.getName().toLowerCase().compareTo(dataSource2.getName().toLowerCase());
                }

            });
            datasources.addAll(category.getDatasources());
            return datasources.toArray();
        }
        // Non-category elements are leaves; hasChildren returns false for them, so the viewer does
        // not ask for their children.
        return null;
    }

    public Object[] getElements(Object inputElement) {
        // Datasources come first, then categories, in the model's own order.
        return ArrayUtils.addAll(model.getDatasources().toArray(), model.getCategories().toArray());
    }

    public Object getParent(Object element) {
        // The tree is never navigated upward, so no parent is reported.
        return null;
    }

    public boolean hasChildren(Object element) {
        if (element instanceof DatasourceCategory) {
            return true;
        }
        return false;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        model = (DatasourceTreeModel) newInput;
    }
}
