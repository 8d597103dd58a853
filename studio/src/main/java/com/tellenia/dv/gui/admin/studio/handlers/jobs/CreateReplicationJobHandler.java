/*
 * Turns the current workbench selection into an Optimization and, if one is found, walks the user
 * through creating a replication job for it. The Optimization is set into the shared Eclipse
 * context, the dialog is built through injection, and its list of eligible data sources is loaded.
 * If that list is empty, an error is shown instead of the dialog. On OK, a job is created from the
 * dialog's model and the user is offered a schedule for it. Other selections are ignored.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CreateReplicationJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobModel;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;

public class CreateReplicationJobHandler extends AbstractJobHandler{

    @Inject
    ESelectionService selectionService;
    @Inject
    private IEclipseContext context;
    
    @Inject
    BackEndManager bkMgr;

    @Execute
    public void execute(final IBackEnd backEnd) throws Exception{
        Optimization opt = null;
        // Either the Optimization itself or the first element of a StructuredSelection is
        // accepted. For example, a selection of [Optimization A, some table] uses A.
        if (selectionService.getSelection() instanceof Optimization) {
            opt = (Optimization) selectionService.getSelection();
        } else if (selectionService.getSelection() instanceof StructuredSelection) {
            StructuredSelection structSel = (StructuredSelection) selectionService.getSelection();
            if (structSel.getFirstElement() instanceof Optimization) {
                opt = (Optimization) structSel.getFirstElement();
            }
        }
        // When nothing usable is selected, no dialog or error appears.
        if (opt != null) {
            showDialog(backEnd, opt);
        }
    }

    private void showDialog(final IBackEnd backEnd, final Optimization opt) throws Exception {
        // Setting the Optimization before make() lets the dialog receive it by injection. It
        // remains in the context afterwards.
        context.set(Optimization.class, opt);
        final CreateReplicationJobDialog createJobDialog = ContextInjectionFactory.make(
                CreateReplicationJobDialog.class, context);
        
        bkMgr.ensureDWHExists();
        
        // The eligibility check runs before open(). When it returns false, the static error is
        // shown and the method returns, so the dialog is never opened. Note that ensureDWHExists
        // has already run by this point.
        if (!createJobDialog.initListEligibleDatasources()) {
            CreateReplicationJobDialog.showNoTargetDataSourceError();
            return;
        }

        // Only the OK result leads on to job creation. Any other return code ends the handler.
        if (createJobDialog.open() == Window.OK) {
            UiTools.safeExecute(new ExceptionExecutable() {

                @Override
                public void run() throws Exception {
                    // The model is read after the dialog has closed, inside safeExecute. Failures
                    // in creating the job are therefore reported through safeExecute with the
                    // given message.
                    JobModel model = createJobDialog.getReplicationModel();
                    Job newJob = createJob(backEnd, opt, model);
                    // A null job from createJob skips the schedule dialog without any message.
                    if (newJob != null) {
                        JobUtil.showAddScheduleDialog(newJob, backEnd, context);
                    }
                }
            }, "Can`t create replication job for given optimization.", () -> ServerVersion.getServerVersion(backEnd));
        }

    }   
}
