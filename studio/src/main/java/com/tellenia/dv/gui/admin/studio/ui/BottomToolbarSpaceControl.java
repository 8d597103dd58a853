/*
 * Creates an empty composite with a GridLayout inside the given parent when injected, and shows no
 * content of its own.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class BottomToolbarSpaceControl {

	@PostConstruct
	public void createControls(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
	}

}
