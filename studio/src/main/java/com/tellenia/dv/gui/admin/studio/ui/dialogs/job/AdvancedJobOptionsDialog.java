/*
 * Modal, resizable dialog for editing an existing job's advanced options. The constructor copies
 * the job's parallel limit, retry count, retry delay, run timeout and enabled flag into fields.
 * createDialogArea pushes these values into an AdvancedJobForm, and okPressed reads the form back
 * into the same fields before closing. Callers read the edited values through the getters
 * afterwards; after Cancel, the getters still return the job's original values.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings({ "nls" })
public class AdvancedJobOptionsDialog extends TitleAreaDialog {
    @Inject
    protected IHelpService helpService;

    private AdvancedJobForm advancedJobForm;
    private int parallelRunsAllowed;
    private int retryCounter;
    private int retryDelay;
    private int runTimeOut;
    private boolean enabled;

    private final String jobType;

    @Inject
    public AdvancedJobOptionsDialog(@Named("activeShell") Shell parentShell,
            Job job) throws BackEndException {
        super(parentShell);
        this.parallelRunsAllowed = job.getParallelRunsAllowed();
        this.retryCounter = job.getRetryCounter();
        this.retryDelay = job.getRetryDelay();
        this.runTimeOut = job.getRunTimeOut();
        // The job stores a disabled flag, so it is inverted to match the form's enabled check box.
        this.enabled = !job.disabled();
        this.jobType = job.getType();
        
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX
                | SWT.APPLICATION_MODAL);
    }

    @Override
    protected void configureShell(Shell shell){
        super.configureShell(shell);
        shell.setText("Edit " + this.jobType + " job");
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // Stops the user from shrinking the dialog below the size computed for its contents.
        getShell().setMinimumSize(getInitialSize());
    }

    public int getParallelRunsAllowed() {
        return this.parallelRunsAllowed;
    }

    public int getRetryCounter() {
        return this.retryCounter;
    }

    public int getRetryDelay() {
        return this.retryDelay;
    }

    public int getRunTimeOut() {
        return this.runTimeOut;
    }

    public boolean enabled() {
        return this.enabled;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        helpService.handleDialogHelpEvent(this);
        this.setTitleImage(UiTools.getPNGImage("jobs64"));
        this.setTitle("Advanced job options");
        this.setMessage("Update advanced job options without re-creating them");
        helpService.handleDialogHelpEvent(this);
        Composite area = (Composite) super.createDialogArea(parent);

        advancedJobForm = new AdvancedJobForm(area);
        // The order matters for the retry settings: setRetryDelay re-derives the retry box after
        // setRetryCounter, so the delay decides whether the box is ticked.
        advancedJobForm.setParallelRunsAllowed(parallelRunsAllowed);
        advancedJobForm.setRetryCounter(retryCounter);
        advancedJobForm.setRetryDelay(retryDelay);
        advancedJobForm.setRunTimeOut(runTimeOut);
        advancedJobForm.setEnabled(enabled);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The form's getters return its fields, which change only through refresh or its setters.
        // Controls the user did not touch therefore return the values pushed in by
        // createDialogArea.
        this.parallelRunsAllowed = advancedJobForm.getParallelRunsAllowed();
        this.retryCounter = advancedJobForm.getRetryCounter();
        this.retryDelay = advancedJobForm.getRetryDelay();
        this.runTimeOut = advancedJobForm.getRunTimeOut();
        this.enabled = advancedJobForm.enabled();

        super.okPressed();
    }

}
