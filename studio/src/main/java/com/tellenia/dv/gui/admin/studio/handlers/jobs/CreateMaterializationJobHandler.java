/*
 * Turns the current workbench selection into an Optimization and, when one is found, opens a
 * materialization job dialog built through the injected Eclipse context. If the user confirms, a
 * job is created from the dialog's model and a schedule dialog is offered for it. The Optimization
 * is placed in the context before the dialog is made, so the dialog can have it injected. The
 * selection counts only if it is an Optimization itself or a StructuredSelection whose first
 * element is one. Any other selection does nothing.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CreateMaterializationJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobModel;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;

public class CreateMaterializationJobHandler extends AbstractJobHandler{

    @Inject
    ESelectionService selectionService;
    @Inject
    private IEclipseContext context;
    
    @Inject
    BackEndManager bkMgr;

    @Execute
    public void execute(final IBackEnd backEnd){
        Optimization opt = null;
        // The selection is read fresh on each call. A StructuredSelection holding [Optimization A,
        // Optimization B] yields only A, and later elements are ignored.
        if (selectionService.getSelection() instanceof Optimization) {
            opt = (Optimization) selectionService.getSelection();
        } else if (selectionService.getSelection() instanceof StructuredSelection) {
            StructuredSelection structSel = (StructuredSelection) selectionService.getSelection();
            if (structSel.getFirstElement() instanceof Optimization) {
                opt = (Optimization) structSel.getFirstElement();
            }
        }
        // A null here means no usable selection, so the handler returns quietly without any dialog
        // or message.
        if (opt != null) {
            showDialog(backEnd, opt);
        }
    }

    private void showDialog(final IBackEnd backEnd, final Optimization opt) {
        // This must come before make() so the dialog's Optimization dependency can be resolved.
        // The value stays in the shared context after the handler returns.
        context.set(Optimization.class, opt);
        final CreateMaterializationJobDialog createJobDialog = ContextInjectionFactory.make(
                CreateMaterializationJobDialog.class, context);
        
        // Runs before the dialog opens, on every invocation, whether or not the user later
        // confirms.
        bkMgr.ensureDWHExists();
        
        if (createJobDialog.open() == Window.OK) {
            // Job creation and the follow-up dialog run inside safeExecute with an error message
            // and a server-version supplier. Exceptions from run() are handed to safeExecute and
            // do not propagate out of execute. Cancelling the dialog skips this block entirely.
            UiTools.safeExecute(new ExceptionExecutable() {

                @Override
                public void run() throws Exception {
                    JobModel model = createJobDialog.getReplicationModel();
                    Job newJob = createJob(backEnd, opt, model);
                    // createJob may return null, and in that case no schedule dialog is shown.
                    if (newJob!=null) {
                        JobUtil.showAddScheduleDialog(newJob, backEnd, context);
                    }
                }
            }, "Can`t create replication job for given optimization.", () -> ServerVersion.getServerVersion(backEnd) );
        }
    }
}
