/*
 * Edit variant of the replication job dialog: it reuses the create dialog's layout, then loads an
 * existing job's settings. The constructor passes the job's optimization to the parent only when
 * the job is an OptimizationJob. createDialogArea copies the job's run settings into the inherited
 * controls, and createViews offers a single view that matches the job's load kind.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.CopyOverSourceTableJob;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.OptimizationJob;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * the replication job edit dialog.
 */
public class EditReplicationJobDialog extends CreateReplicationJobDialog {

    /**
     * Set after the super constructor returns; createDialogArea and createViews read it.
     */
    private Job job;

    @Inject
    public EditReplicationJobDialog(@Named("activeShell") Shell parentShell, Job job, IBackEnd backEnd) throws BackEndException {
        super(parentShell, job instanceof OptimizationJob ? ((OptimizationJob)job).getOptimization() : null , backEnd);
        setShellStyle( SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE );
        this.job = job;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite)super.createDialogArea(parent);
        setTitle("Edit replication job");
        setMessage( "This dialog allows you to edit a replication job parameters" );

        // These setters run after the parent has built its controls in super.createDialogArea. The
        // enabled flag is the inverse of the job's disabled flag.
        setParallelRunsAllowed(job.getParallelRunsAllowed());
        setRetryCounter(job.getRetryCounter());
        setRetryDelay(job.getRetryDelay());
        setRunTimeOut(job.getRunTimeOut());
        setEnabled(!job.disabled());

        return area;
    }

    @Override
    protected List<ReplicationView> createViews(Composite parent) {
        // Exactly one view is returned, chosen in this order: a copy-over-source job first, then
        // an incremental job, otherwise a complete load. backEnd, targetDataSources and
        // columnNames are inherited fields.
        List<ReplicationView> views = new ArrayList<ReplicationView>();
        if (job instanceof CopyOverSourceTableJob) {
            CopyOverSourceView view = new CopyOverSourceView(parent, backEnd, targetDataSources);
            // The copy-over-source load is rebuilt from the job's description.
            view.initializeValues(new CopyOverSourceLoad(job.getDescription()));
            views.add(view);
        } else if (job.isIncremental()) {
            IncrementalView view = new IncrementalView(parent, columnNames);
            view.initializeValues(new IncrementalLoad(job.getNewRowCheckExp(), job.getIdentityExpression(), job.isDeleteOldData(), job.isGatherNativeStats()));
            views.add(view);
        } else{
            CompleteView view = new CompleteView(parent);
            view.initializeValues(new CompleteLoad(job.isGatherNativeStats()));
            views.add(view);
        }
        return views;
    }

}
