/*
 * Inline tree editor for a GAParamElement, made of a name label and a spinner bounded by the
 * element's min and max. Spinner changes are written straight into the element. The editor's value
 * is therefore the element object itself, not a number: doSetValue takes the element and
 * doGetValue hands the same reference back.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class GAParamCellEditor extends CellEditor {
	private Spinner spinner;
	private GAParamElement element;
	private Label label;
	private Composite composite;

	public GAParamCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 5;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginTop = 0;
		layout.marginLeft = 5;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setBackground(parent.getBackground());
		// INHERIT_FORCE makes the label and spinner take on the composite's background, matching
		// the tree row.
		composite.setBackgroundMode(SWT.INHERIT_FORCE);

		label = new Label(composite, SWT.NONE);
		// Placeholder until doSetValue sets the element's name.
		label.setText(" ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));

		spinner = new Spinner(composite, SWT.NONE);
		spinner.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
		spinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Guard for spinner events before the first doSetValue has assigned an element.
				if (element != null) {
					element.setValue(spinner.getSelection());
				}
			}
		});
		return composite;
	}

	@Override
	protected Object doGetValue() {
		return element;
	}

	@Override
	protected void doSetFocus() {
		spinner.setFocus();

	}

	@Override
	protected void doSetValue(Object value) {
		// Values of any other type are ignored, and the previous element stays in place.
		if (value instanceof GAParamElement) {
			element = (GAParamElement) value;
			label.setText(element.getDisplayName() +" : ");
			// Maximum is set before minimum; SWT's Spinner ignores a maximum that is not above its
			// current minimum.
			spinner.setMaximum(element.getMax());
			spinner.setMinimum(element.getMin());
			spinner.setSelection(element.getValue());
			// Re-layout is needed because the label text, and so its width, has changed.
			composite.layout();
		}
	}

}
