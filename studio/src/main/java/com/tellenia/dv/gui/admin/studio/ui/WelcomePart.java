/*
 * Builds a fixed welcome panel: a Composite with a white background, filled by one CLabel that
 * shows the logo image and a text.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class WelcomePart {
	@Inject
	public WelcomePart (final Composite parent) {
		
	    Composite panel = new Composite(parent, SWT.NONE);
	    panel.setBackground(new Color(Display.getCurrent(), new RGB(255, 255, 255)));
	    // FillLayout sizes the label to the whole panel, so the bounds set on the label are
	    // replaced when the panel is laid out.
	    FillLayout fillLayout = new FillLayout();
	    panel.setLayout(fillLayout);

		CLabel lblNewLabel = new CLabel(panel, SWT.NONE);
		lblNewLabel.setBounds(0, 0, 69, 22);
		lblNewLabel.setText("New Label");
	    lblNewLabel.setImage(UiTools.getPNGImage("logo")); //$NON-NLS-1$
		
	}

}
