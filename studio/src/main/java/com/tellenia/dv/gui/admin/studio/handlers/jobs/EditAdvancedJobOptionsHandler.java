/*
 * Opens a dialog for a selected job's advanced options: parallel runs, retry counter and delay,
 * run timeout and enabled state. The job is first refreshed from the backend; a null result means
 * it was deleted, so an information dialog is shown instead. The dialog is built through the
 * Eclipse context with the job injected. After OK, the backend is updated only if a value differs
 * from the job, followed by a job-UI refresh event.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AdvancedJobOptionsDialog;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditAdvancedJobOptionsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(EditAdvancedJobOptionsHandler.class);

    @Inject
    private IEventBroker eventBroker;

    @Execute
    public void execute(IEclipseContext context, final IBackEnd backEnd,
            @Named(IServiceConstants.ACTIVE_SELECTION) final Job job) {
        // Check job is still valid before opening dialog
        Job jobDetail = null;
        try {
            // A BackEndException from the refresh is only logged, and the flow goes on to open the
            // dialog for the selected job. Only a null result stops the handler.
            jobDetail = backEnd.getJobService().refreshJob(job);
            if (jobDetail == null) {
                showDeletedJobDialog();
                return;
            }
        } catch (BackEndException e) {
            LOG.error("Failed to refresh job", e);
        }
        // The context receives the selected job object, not jobDetail, and the change check below
        // also compares against that object.
        context.set(Job.class, job);
        final AdvancedJobOptionsDialog dialog = ContextInjectionFactory.make(AdvancedJobOptionsDialog.class, context);
        // All five values must equal the job's current ones for the update to be skipped. Enabled
        // is compared against the negation of disabled, so a job with disabled() true and a dialog
        // with enabled() true counts as a change.
        if (dialog.open() == Window.OK) {
            // only perform update if at least one parameter has changed
            if (!(dialog.getParallelRunsAllowed() == job.getParallelRunsAllowed()
                    && dialog.getRetryCounter() == job.getRetryCounter()
                    && dialog.getRetryDelay() == job.getRetryDelay() && dialog.enabled() == !job.disabled() && dialog
                    .getRunTimeOut() == job.getRunTimeOut())) {
                UiTools.safeExecute(new ExceptionExecutable() {
                    @Override
                    public void run() throws Exception {
                        // The argument order is parallel runs, retry counter, retry delay, run
                        // timeout, then enabled. This differs from the order used in the
                        // comparison above.
                        backEnd.getJobService().changeJobParameters(job, dialog.getParallelRunsAllowed(),
                                dialog.getRetryCounter(), dialog.getRetryDelay(), dialog.getRunTimeOut(),
                                dialog.enabled());
                        eventBroker.send("EVENTTOPIC_JOBUI_REFRESH", true);
                    }
                }, "Can`t update job.", () -> ServerVersion.getServerVersion(backEnd));
            }
        }
    }

    private void showDeletedJobDialog() {
        // Display.getCurrent() is only non-null on the UI thread, and this is called directly from
        // execute.
        MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Deleted job",
                "The selected job has been deleted.");
    }

}
