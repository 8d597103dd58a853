package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * This class creates a cell editor which contains a Spinner control.
 */
public class SpinnerCellEditor extends CellEditor {

    private Spinner spinner;

    /**
     * Creates a new spinner cell editor parented under the given control.
     * 
     * @param parent the parent control
     */
    public SpinnerCellEditor(Composite parent) {
        super(parent);
    }

    /**
     * Create a Spinner control as the editor
     * 
     * @param composite the parent of the editor control
     * @return the control
     */
    protected Control createControl(Composite composite) {
        spinner = new Spinner(composite, SWT.NONE);
        spinner.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
        spinner.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Escape and Return are kept from traversing out of the spinner, so leaving the
                // cell goes through focus loss, which applies the value.
                if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                }
            }

        });
        spinner.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Losing focus always commits the current selection, so clicking elsewhere saves
                // the edit instead of discarding it.
                valueChanged(true, true);
                fireApplyEditorValue();
            }
        });

        return spinner;
    }

    /**
     * Returns the value contained in the editor
     * 
     * @return the Integer value of the selection
     */
    protected Object doGetValue() {
        // Autoboxed to Integer, matching the type doSetValue expects.
        return spinner.getSelection();
    }

    /*
     * @see CellEditor#doSetFocus
     */
    protected void doSetFocus() {
        spinner.setFocus();
    }

    /**
     * The <code>SpinnerCellEditor</code> implementation of this
     * <code>CellEditor</code> method sets the selection of
     * the spinner
     * 
     * @param value the Integer selection of the spinner
     */
    protected void doSetValue(Object value) {
        // Only Integer values are accepted, and the control must already be created; anything else
        // fails the assertion.
        Assert.isTrue(spinner != null && (value instanceof Integer));
        spinner.setSelection(((Integer)value).intValue());
    }
}
