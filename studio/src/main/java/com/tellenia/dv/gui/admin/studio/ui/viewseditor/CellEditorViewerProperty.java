/*
 * Exposes the combo viewer inside a combo-box cell editor as a read-only data-binding value
 * property. Reading casts the editor to get its viewer, the value type is reported as ComboViewer,
 * and no change listener is supplied.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import org.eclipse.core.databinding.observable.value.ValueDiff;
import org.eclipse.core.databinding.property.INativePropertyListener;
import org.eclipse.core.databinding.property.ISimplePropertyListener;
import org.eclipse.core.databinding.property.value.SimpleValueProperty;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ComboViewer;

public class CellEditorViewerProperty extends SimpleValueProperty<CellEditor, ComboViewer> {

    @Override
    protected ComboViewer doGetValue(CellEditor source) {
        // The source must be a ComboBoxViewerCellEditor; any other CellEditor makes this cast
        // throw ClassCastException.
        return ((ComboBoxViewerCellEditor)source).getViewer();
    }

    @Override
    public Object getValueType() {
        return ComboViewer.class;
    }

    @Override
    public INativePropertyListener<CellEditor> adaptListener(ISimplePropertyListener<CellEditor, ValueDiff<? extends ComboViewer>> listener) {
        // Returning null supplies no native listener, so changes to the editor are not pushed to
        // observers.
        return null;
    }

    @Override
    protected void doSetValue(CellEditor source, ComboViewer value) {
    	// Setting is not supported, which makes the property read-only.
    	throw new UnsupportedOperationException();
    }

}
