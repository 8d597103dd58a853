/*
 * Base wizard dialog that makes the window closable, resizable, maximisable and application-modal.
 * It lets the help service attach to the dialog when the dialog area is built. close refuses to
 * shut while a wizard that implements IsInProgress reports an active operation, and shows an
 * OK-only message instead. When the wizard is an AddScheduleWizard, the cancel button is
 * relabelled "Cancel/Skip".
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.IsInProgress;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.AddScheduleWizard;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HelpAwareWizardDialog extends WizardDialog {
    private IHelpService helpService;

    @Inject
    public HelpAwareWizardDialog(@Named("activeShell") Shell parentShell,
                    IHelpService helpService, final IWizard newWizard) {
        super(parentShell, newWizard);
        setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE
                        | SWT.BORDER | SWT.APPLICATION_MODAL | getDefaultOrientation());
        this.helpService = helpService;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The help service receives the dialog before the base class builds the wizard area.
        helpService.handleDialogHelpEvent(this);
        return super.createDialogArea(parent);
    }

    @Override
    public boolean close() {
        // A wizard that does not implement IsInProgress always falls through to a normal close.
        if (getWizard() instanceof IsInProgress
                        && ((IsInProgress)getWizard()).isInProgress()) {
            MessageDialog result = new MessageDialog(getShell(),
                            "Wizard Closing", null,
                            "The wizard cannot be closed due to an active operation."
                                            + " Please, wait for the operation to finish.",
                            MessageDialog.QUESTION, 0,
                            IDialogConstants.OK_LABEL) {
                @Override
                protected int getShellStyle() {
                    // SWT.SHEET lets the message attach to the wizard window as a sheet on
                    // platforms that support it.
                    return super.getShellStyle() | SWT.SHEET;
                }
            };
            result.open();
            // Returning false tells the caller that the dialog is still open.
            return false;
        } else {
            return super.close();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        if (getWizard() instanceof AddScheduleWizard) {
            // Button id 1 is IDialogConstants.CANCEL_ID, and it exists only after the base call
            // has created the buttons.
            getButton(1).setText("Cancel/Skip");
        }
    }
}
