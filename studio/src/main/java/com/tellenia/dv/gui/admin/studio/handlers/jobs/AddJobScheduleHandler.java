/*
 * Adds a schedule to jobs chosen in the current selection, or to a new job built from a selected
 * optimization. execute unwraps the selection and dispatches by type. Each showDialog stores an
 * AddScheduleWizard in the handler's context and builds the help-aware dialog from that context.
 * If the user confirms, it creates the schedule on the backend and sends
 * EVENTTOPIC_SCHEDULE_CREATED for each scheduled job.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.AddScheduleWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

public class AddJobScheduleHandler {
    @Inject
    ESelectionService selectionService;

    @Inject
    private IEclipseContext context;

    @Inject
    BackEndManager bkMgr;

    @Inject
    private IBackEnd backEnd;

    @Inject
    private IEventBroker eventBroker;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        Object selected = null;
        // A structured selection contributes only its first element; any other selection object is
        // used as is, which lets a plain List of jobs arrive here.
        if (selectionService.getSelection() instanceof StructuredSelection) {
            selected = ((StructuredSelection) selectionService.getSelection()).getFirstElement();
        } else {
            selected = selectionService.getSelection();
        }

        if (selected instanceof Job) {
            ArrayList<Job> jobs = new ArrayList<Job>();
            jobs.add((Job) selected);
            showDialog(backEnd, jobs, parentShell);
        } else if (selected instanceof Optimization) {
            showDialog(backEnd, (Optimization) selected);
        } else if (selected instanceof List<?>) {
            ArrayList<Job> jobs = new ArrayList<Job>();
            for (Object obj : (List<?>) selected) {
                if (obj instanceof Job) {
                    jobs.add((Job) obj);
                }
            }
            if (!jobs.isEmpty()) {
                showDialog(backEnd, jobs, parentShell);
            }
        } else {
            return;
        }
    }

    private void showDialog(final IBackEnd backEnd, List<Job> jobs, Shell parentShell) {
        AddScheduleWizard wiz = new AddScheduleWizard(backEnd, jobs);
        // Stored in the context before the dialog is made from that same context, so the wizard is
        // already present when injection builds the dialog.
        context.set(IWizard.class, wiz);
        HelpAwareWizardDialog wizardDialog =
                ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);

        // Set size for dynamic page contents
        wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());

        // Ensure the DWH exists before opening the wizard
        bkMgr.ensureDWHExists();

        if (wizardDialog.open() == Window.OK) {
            // The backend work runs through UiTools.safeExecute with a fixed failure message and a
            // supplier of the server version.
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    // Each job's event is sent only after its own schedule was created; an
                    // exception ends the loop, so later jobs in the list get no schedule.
                    for (Job job : jobs) {
                        backEnd.getJobService().createSchedule(job, wiz.getSchedule(), wiz.isScheduleEnabled(),
                                wiz.getQueueHandler(), wiz.getTimeZone());
                        eventBroker.send("EVENTTOPIC_SCHEDULE_CREATED", job);
                    }
                }
            }, "Can`t create a schedule.", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

    private void showDialog(final IBackEnd backEnd, final Optimization opt) {
        // An empty job list is given because the job does not exist until the wizard is confirmed.
        AddScheduleWizard wiz = new AddScheduleWizard(backEnd, Collections.<Job>emptyList());
        context.set(IWizard.class, wiz);
        HelpAwareWizardDialog wizardDialog =
                ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);

        // Set size for dynamic page contents
        wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());

        if (wizardDialog.open() == Window.OK) {
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    // The job is created first and then scheduled, so if createSchedule throws,
                    // the new job remains without a schedule.
                    Job newJob = backEnd.getJobService().createOptimizationJob(opt, true);
                    backEnd.getJobService().createSchedule(newJob, wiz.getSchedule(), wiz.isScheduleEnabled(),
                            wiz.getQueueHandler(), wiz.getTimeZone());
                    eventBroker.send("EVENTTOPIC_SCHEDULE_CREATED", newJob);
                }
            }, "Can`t create a schedule.", () -> ServerVersion.getServerVersion(backEnd));

        }
    }
}
