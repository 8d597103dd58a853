/*
 * Builds the context menu for a job history row: when the selection is a JobRun, it adds one entry
 * that opens the optimization view queried by the run's group id and one that opens the job view
 * queried by its job id.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.jobs;

import com.tellenia.dv.gui.admin.backend.Queries.JobRun;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.view.JobsMonitoringView;
import com.tellenia.dv.gui.admin.studio.ui.view.OptimizationsView;

public class JobHistoryMenuManager extends SelectionAwareMenuManager {

    @Override
    public void onShowMenu(final Object selection) {
        // Any other kind of selection adds no entries.
        if (selection instanceof JobRun) {
            generateJobRunMenu((JobRun) selection);
        }
    }

    private void generateJobRunMenu(final JobRun jobRun) {
        createOpenOptimizationViewMenu("Find optimization",
                OptimizationsView.createOptiIdQuery(jobRun.getGroupId().longValue()));
        createOpenJobViewMenu("Find job", JobsMonitoringView.createJobIdQuery(jobRun.getJobId()));
    }

}
