/*
 * Shows a status area that switches between a bold CLabel, holding plain text or a warning with an
 * icon, and an indeterminate horizontal ProgressBar, or shows both at once. Every visibility
 * change goes through setVisible, which hides or shows a child and also sets its GridData exclude
 * flag, so a hidden child gives up its grid cell. After each switch the parent, this composite, or
 * both are laid out again. Callers choose a state with setLabel, setWarning, setProgress or
 * setProgressWithLabel, and leave it with stopProgress, stopProgressWithLabel or hide.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * ProgressLabel a widget that combines a Label and ProgresBar.
 */
public class ProgressLabel extends Composite {

    private CLabel label;

    private ProgressBar progress;

    /**
     * One column puts the label and the bar in separate rows; passing 2 to the other constructor
     * places them side by side.
     */
    public ProgressLabel( Composite parent ) {
        super(parent, SWT.NONE);
        createControl(1);
    }

    public ProgressLabel( Composite parent, int noOfColumns ) {
        super(parent, SWT.NONE);
        createControl(noOfColumns);
    }

    /**
     * The label is created first so it takes the first grid cell. Both children must exist before
     * setLabel, because setVisible reads their GridData, and the empty text starts the widget in
     * its label-only state.
     */
    protected void createControl( int noOfColumns ) {
        setLayout(UiTools.createZeroMarginGridLayout(noOfColumns));
        createLabel();
        createProgressBar();
        setLabel(""); //$NON-NLS-1$
    }

    /**
     * Clears any warning image left by setWarning. It lays out the parent as well as this
     * composite, because excluding a child can change this composite's preferred size.
     */
    public void setLabel( String text ) {
        setVisible(progress, false);
        setVisible(label, true);
        label.setText(text);
        label.setImage(null);
        getParent().layout();
        layout();
    }

    /**
     * Same switch as setLabel, but with the warning icon; only the parent is laid out.
     */
    public void setWarning( String text ) {
        setVisible(progress, false);
        setVisible(label, true);
        label.setText(text);
        label.setImage(UiTools.getPNGImage("warning-16")); //$NON-NLS-1$
        getParent().layout();
    }

    public void setProgress() {
        setVisible(label, false);
        setVisible(progress, true);
        startProgress();
    }

    /**
     * Leaves the label's current text and image in place beside the running bar.
     */
    public void setProgressWithLabel() {
        setVisible(label, true);
        setVisible(progress, true);
        startProgress();
    }

    /**
     * Sets the selection back to 0 and lays out again so the bar appears in its newly visible
     * cell.
     */
    protected void startProgress() {
        progress.setSelection(0);
        progress.setState(1); // Toggle the state to reset the bar's appearance
        progress.setState(0);
        getParent().layout();
        layout();
    }

    public void stopProgress() {
        setVisible(label, true);
        setVisible(progress, false);
        endProgress();
    }

    /**
     * Label visibility is left as it is, so after setProgress the label stays hidden; after
     * setProgressWithLabel it stays shown.
     */
    public void stopProgressWithLabel() {
        setVisible(progress, false);
        endProgress();
    }

    protected void endProgress() {
        progress.setSelection(0);
        progress.setState(16777224); // Toggle the state to reset the bar's appearance
        progress.setState(0);
        getParent().layout();
        layout();
    }

    /**
     * Both children are excluded, so the composite takes up no grid space until another state is
     * chosen.
     */
    public void hide() {
        setVisible(label, false);
        setVisible(progress, false);
        progress.setSelection(0);
        getParent().layout();
    }

    /**
     * Setting visible alone would leave an empty cell, so exclude = !enabled is set as well. The
     * cast assumes GridData, which holds for the two children created in this class.
     */
    private void setVisible( Control control, boolean enabled ) {
        ( (GridData)control.getLayoutData() ).exclude = !enabled;
        control.setVisible(enabled);
    }

    /*
     * This method overrides its parent so that this composite can be subclassed.
     */
    @Override
    protected void checkSubclass() {
    }

    private void createProgressBar() {
        // With INDETERMINATE the bar animates without a position, and grabbing horizontal space
        // lets it take the width the label does not use.
        progress = new ProgressBar(this, SWT.HORIZONTAL | SWT.INDETERMINATE);
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        progress.setLayoutData(layoutData);
    }

    private void createLabel() {
        label = new CLabel(this, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        label.setLayoutData(layoutData);
        // Only the first FontData entry is made bold, and a new Font is built from it on this
        // display.
        FontData[] fD = label.getFont().getFontData();
        fD[0].setStyle(SWT.BOLD);
        label.setFont(new Font(getDisplay(), fD[0]));
    }
}
