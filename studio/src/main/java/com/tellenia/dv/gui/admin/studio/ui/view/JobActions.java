/*
 * Runs the user flow for creating a SQL job. A wizard dialog collects the script, description and
 * advanced settings. Then the back end creates the job, disables it if asked, offers a schedule
 * dialog and announces the new job on the event broker. The back end and Eclipse context passed to
 * the constructor are shared by the wizard, the dialog and these follow-up calls.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.handlers.jobs.JobUtil;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AdvancedJobForm;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.CreateSQLJobWizard;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;

public class JobActions {
    private IBackEnd backEnd;
    private IEclipseContext context;

    public JobActions(IBackEnd backEnd, IEclipseContext context) {
        this.backEnd = backEnd;
        this.context = context;
    }

    public void createNewSqlJob() {
        final CreateSQLJobWizard wiz = new CreateSQLJobWizard(backEnd, context);
        // The wizard is placed in the context so the dialog built by ContextInjectionFactory can
        // receive it by injection; it remains in this shared context afterwards.
        context.set(IWizard.class, wiz);
        HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
        wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());
        int open = wizardDialog.open();
        // Any other return code, such as cancel, ends the flow without creating anything.
        if (open == Window.OK) {
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    AdvancedJobForm form = wiz.getAdvancedJobForm();
                    // Retry counter, retry delay and run timeout come from the wizard's advanced
                    // form, in the argument order createSQLJob expects.
                    Job newJob = backEnd.getJobService().createSQLJob(
                            wiz.getScript(), wiz.getJobDescription(), form.getParallelRunsAllowed(),
                                form.getRetryCounter(), form.getRetryDelay(), form.getRunTimeOut());
                    // The job is always created first and then disabled separately when the form's
                    // enabled option is off.
                    if (!form.enabled()) {
                        backEnd.getJobService().disableJob(newJob);
                    }
                    if (newJob != null) {
                        JobUtil.showAddScheduleDialog(newJob, backEnd, context);
                    }
                    IEventBroker broker = context.get(IEventBroker.class);
                    if (broker != null) {
                        // IEventBroker.send delivers synchronously to the topic's subscribers; if
                        // the context holds no broker, the notification is skipped.
                        broker.send("EVENTTOPIC_SCHEDULE_CREATED", newJob);
                    }
                }
            }, "Can`t create SQL job", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

}
