/*
 * Disables every job in the current selection and broadcasts a job-UI refresh event when at least
 * one job was processed. The selection is converted by JobUtil. All of the work runs inside
 * safeExecute, so any failure is reported with the given message.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;

public class DisableJobHandler {

    @Inject
    private ESelectionService selectionService;

    @Inject
    private IBackEnd backEnd;

    @Inject
    private IEventBroker eventBroker;
    
    @Execute
    public void execute(){
        disableJobs();
    }

    private void disableJobs() {
        UiTools.safeExecute(() -> {
            // The selection is converted inside safeExecute, so a failure in fromSelection is
            // reported the same way as a backend failure.
            List<Job> jobsSelection = JobUtil.fromSelection(selectionService.getSelection());
            
            for (Job job : jobsSelection) {
                backEnd.getJobService().disableJob(job);
            }
            
            // The refresh is sent once, after all disables have completed. If a disable throws
            // partway through, the loop stops and no refresh is sent. An empty selection sends
            // nothing.
            if (jobsSelection.size()>0) { //Broadcast refresh job UI event
                eventBroker.send("EVENTTOPIC_JOBUI_REFRESH", true);
            }

        }, "Can't disable jobs", () -> ServerVersion.getServerVersion(backEnd) );
    }
}
