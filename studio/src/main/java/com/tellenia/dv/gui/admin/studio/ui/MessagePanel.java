/*
 * A composite that shows either one main control or a centered message label with an info or error
 * icon, never both at once. setControl installs the main control and shows it; displayText swaps
 * in the label, and displayControl swaps back.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MessagePanel extends Composite {

    /**
     * Must be set through setControl before displayText or displayControl is called, because
     * toggling its visibility otherwise throws a NullPointerException.
     */
    private Control mainControl = null;

    private CLabel label;
    private GridData labelGD;

    private GridData controlGD;

    public MessagePanel(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout());

        label = new CLabel(this, SWT.NONE);
        label.setAlignment(SWT.CENTER);
        labelGD = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_CENTER
                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
        label.setLayoutData(labelGD);

        controlGD = new GridData(GridData.FILL_BOTH);

    }

    private void toogleLabel(boolean showLabel) {
        // Under GridLayout an excluded child takes no space, so exclude and visibility are flipped
        // together and the hidden widget leaves no gap.
        controlGD.exclude = showLabel;
        labelGD.exclude = !showLabel;
        mainControl.setVisible(!showLabel);
        label.setVisible(showLabel);
        layout(true);
    }

    public void displayText(String message, boolean  error) {
        label.setText(message);

        if(error) {
            label.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));
        } else {
            label.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
        }

        toogleLabel(true);
    }

    public void displayControl() {
        toogleLabel(false);
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public void setControl(Control mainControl) {
        this.mainControl = mainControl;
        // The fill-both layout data lets the main control take up the whole panel while the label
        // is excluded.
        mainControl.setLayoutData(controlGD);
        toogleLabel(false);
    }
}
