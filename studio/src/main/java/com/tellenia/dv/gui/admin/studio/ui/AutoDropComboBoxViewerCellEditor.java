/*
 * A read-only combo cell editor that opens its drop-down list on the mouse click that activates
 * it, and ends editing once a value is picked from that list. A selection listener on the
 * underlying CCombo finishes the edit, and deactivation clears the viewer's selection.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Custom ComboBoxViewerCellEditor which activates on first click and close on second click.
 */
public class AutoDropComboBoxViewerCellEditor extends ComboBoxViewerCellEditor {

    /**
     * Constructor.
     *
     * @param parent parent composite
     */
    public AutoDropComboBoxViewerCellEditor(Composite parent) {
        super(parent,SWT.READ_ONLY);
        setActivationStyle(ComboBoxViewerCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (getViewer()!=null)
            getViewer().setSelection(StructuredSelection.EMPTY);
    }

    @Override
    protected Control createControl(Composite parent) {
        Control control = super.createControl(parent);
        getViewer().getCCombo().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selection events also arrive while the list is still open. The pick is treated
                // as final, and focusLost is called to end the edit, only after the list has
                // closed.
                if (!getViewer().getCCombo().getListVisible())
                    focusLost();
            }
        });
        return control;
    }

}
