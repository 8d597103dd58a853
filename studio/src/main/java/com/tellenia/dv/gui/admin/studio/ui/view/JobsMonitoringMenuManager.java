/*
 * Builds the right-click menu for the jobs monitoring tree from whatever is currently selected: a
 * single job, a single schedule, or a list of either. Each entry is added through the inherited
 * createHandledMenuItem, which takes a label, a command id and, for some entries, a parameter map.
 * For job lists, the command id is passed only when every selected job is in a matching state
 * (deletable, stopped, running, enabled or disabled); otherwise it is passed as null. The
 * notification entries read the selection again from the injected selectionService to build their
 * comma-separated job id parameter.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.Jobs.CleanUpJob;
import com.tellenia.dv.gui.admin.backend.Jobs.CopyOverSourceTableJob;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.OptimizationJob;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.SqlJob;
import com.tellenia.dv.gui.admin.backend.utils.PresentableUtils;
import com.tellenia.dv.gui.admin.studio.handlers.jobs.JobUtil;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.view.jobs.JobHistoryView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;

public class JobsMonitoringMenuManager extends SelectionAwareMenuManager {

	@Override
	public void onShowMenu(Object selection) {
		if (selection instanceof Job) {
			generateJobMenu((Job) selection);
		} else if (selection instanceof Schedule) {
			generateScheduleMenu((Schedule) selection);
		}
		// This check is separate from the chain above, so a List selection always reaches it. An
		// empty list, or one holding neither type, leaves both flags true and gets the job-list
		// menu.
		if (selection instanceof List<?>) {
			boolean jobs = true, schedules = true;
			for (Object object : (List<?>)selection){
				if(object instanceof Job){
					schedules = false;
				}else if (object instanceof Schedule){
					jobs = false;
				}
			}
			if(jobs){
				createDeleteMultipleJobs((List<Job>)selection);
				createChangeStateMultipleJobs((List<Job>)selection);
				configJobsEmailNotifications();
				configJobsSlackNotifications();
			}else if (schedules){
				createDeleteMultipleSchedules((List<Schedule>)selection);
			}else{
				// Reached only when the list mixes at least one Job with at least one Schedule.
				MessageDialog.openInformation(menu.getShell(), "No context menu exists for the selection", "No context menu exists for the selection. Please select either jobs or schedules.");
			}

		}
	}
	
	private void createChangeStateMultipleJobs(List<Job> jobs) {
		// With jobs A enabled and B disabled, both allMatch calls are false, so neither item below
		// gets a command id. An empty list makes both true.
		boolean allEnabled = jobs.stream().allMatch(job -> job.enabled()); 
		boolean allDisabled = jobs.stream().allMatch(job -> job.disabled());
		createHandledMenuItem("Enable job", allDisabled ? "com.tellenia.dv.gui.admin.studio.enableJob" : null);
		createHandledMenuItem("Disable job", allEnabled ? "com.tellenia.dv.gui.admin.studio.disableJob" : null);
	}


	/**
	 * Builds the enable, disable and delete entries for several schedules. "Disable" reuses the
	 * enable command and adds the disable parameter set to the string "true".
	 */
	private void createDeleteMultipleSchedules(List<Schedule> schedules) {
		createHandledMenuItem("Enable schedules", "com.tellenia.dv.gui.admin.studio.enableScheduleCommand");

		Map<String, Object> sqlParams = new HashMap<String, Object>();
		sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.schedule.disable", String.valueOf(true));
		createHandledMenuItem("Disable schedules", "com.tellenia.dv.gui.admin.studio.enableScheduleCommand", sqlParams);
		createSeparator();
		createHandledMenuItem("Delete schedules", "com.tellenia.dv.gui.admin.studio.deleteSchedule");
	}

	private void createDeleteMultipleJobs(List<Job> selection) {
		// Each flag starts true and is ANDed once per job, so a single non-matching job clears it.
		// Queued jobs count as running, so a mix of running and stopped jobs gives neither Run nor
		// Stop a command id.
		boolean areDeleteable = true, areRunning = true, areStopped = true;
		for (Job job : selection) {
			areDeleteable &= isJobDeletable(job);
			areRunning &= job.isRunning() || job.isQueued();
			areStopped &= !(job.isRunning() || job.isQueued());
		}
		createHandledMenuItem("Add schedule", "com.tellenia.dv.gui.admin.studio.addJobSchedule");
		createHandledMenuItem("Delete jobs", areDeleteable ? "com.tellenia.dv.gui.admin.studio.deleteJob" : null);

		createHandledMenuItem("Run jobs", areStopped ? "com.tellenia.dv.gui.admin.studio.runJob" : null);
		createHandledMenuItem("Stop jobs", areRunning ? "com.tellenia.dv.gui.admin.studio.stopRunningJob" : null);
	}

	/**
	 * Reads the selection from selectionService rather than taking it as a parameter, so it works
	 * for the single-job menu and the list menu alike. Ids 3 and 7 become "3,7".
	 */
	private void configJobsEmailNotifications() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		String jobIds = "";
		Object selection = selectionService.getSelection();
		if (selection instanceof Job) {
			jobIds = String.valueOf(((Job) selection).getId());
		} else if (selection instanceof List) {
			for (Job job : ((List<Job>)selection)) {
				if (!jobIds.equals("")){
					jobIds += ",";
				}
				jobIds += job.getId();
			}
		}
		// Matches any non-null selection, so the parameter is set even when jobIds is still the
		// empty string, for example for a Schedule selection.
		if (selection instanceof Object) {
			parameters.put("com.tellenia.dv.gui.admin.studio.commandparameter.jobIds", jobIds);
		}
		createHandledMenuItem("Configure email notification",
				"com.tellenia.dv.gui.admin.studio.command.showglobaljobemailnotificationscommand", parameters);
	}

	/**
	 * Builds the same comma-separated id list as the email entry with a StringBuilder. Unlike that
	 * entry, it adds the parameter only when at least one id was appended.
	 */
	private void configJobsSlackNotifications() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder();
		Object selection = selectionService.getSelection();
		if(selection instanceof Job) {
			sb.append(((Job)selection).getId());
		} else if (selection instanceof List) {
			for (Job job : ((List<Job>)selection)) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				sb.append(job.getId());
			}
		}
		if (sb.length() > 0) {
			parameters.put("com.tellenia.dv.gui.admin.studio.commandparameter.jobIds", sb.toString());
		}
		createHandledMenuItem("Configure Slack notification",
				"com.tellenia.dv.gui.admin.studio.command.openJobSlackNotifications", parameters);
	}

	private void generateJobMenu(Job job) {
		if (!job.isRunning() && !job.isQueued()) {
			createHandledMenuItem("Run job", "com.tellenia.dv.gui.admin.studio.runJob");
		} else {
			createHandledMenuItem("Stop job", "com.tellenia.dv.gui.admin.studio.stopRunningJob");
		}
		// These four job classes use the general edit command. Any other job goes to the
		// advanced-options editor, except type "performance", which gets a null command id.
		if (job instanceof OptimizationJob || job instanceof CleanUpJob || job instanceof SqlJob || job instanceof CopyOverSourceTableJob) {
			createHandledMenuItem("Edit job", "com.tellenia.dv.gui.admin.studio.editJob");
		} else {
			if (job.getType().equals("performance")) {
				createHandledMenuItem("Edit job", null);
			} else { // editAdvanced job
				createHandledMenuItem("Edit job", "com.tellenia.dv.gui.admin.studio.editAdvancedJobOptions");
			}
		}

		createHandledMenuItem("Delete job", isJobDeletable(job) ? "com.tellenia.dv.gui.admin.studio.deleteJob" : null);
		createSeparator();
		if (job.disabled()) {
			createHandledMenuItem("Enable job", "com.tellenia.dv.gui.admin.studio.enableJob");
		} else {
			createHandledMenuItem("Disable job", "com.tellenia.dv.gui.admin.studio.disableJob");
		}
		createSeparator();
		createHandledMenuItem("Add schedule", "com.tellenia.dv.gui.admin.studio.addJobSchedule");
		configJobsEmailNotifications();
		configJobsSlackNotifications();
		createSeparator();
		Map<String, Object> jobParams = new HashMap<String, Object>();
		// Opens the history view already filtered to this job, using the id query that
		// JobHistoryView builds.
		jobParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs", JobHistoryView.createJobIdQuery(job.getId()));
		createHandledMenuItem("View history", "com.tellenia.dv.gui.admin.studio.showJobsHistory", jobParams);
		// The audit log is selected by parentId equal to the job id, then ViewUtils adds a
		// descending sort on operation time.
		String sql = "SELECT * FROM \"SYSLOG.ScheduleJobHistory\" WHERE parentId='" + job.getId() + "'";
		createOpenSqlEditorMenuWithCustomName("View audit log", ViewUtils.addDescendingSortByOperationTime(sql), true, PresentableUtils.getAuditLogPresentation(job.getType()
				+ " job"));
		createSeparator();
		// The instanceof test on getOptimization also fails when it returns null, so such a job
		// falls through to the "No optimization exists" entry.
		if (job instanceof OptimizationJob && ((OptimizationJob) job).getOptimization() instanceof Optimization) {
			createOpenOptimizationViewMenu("Find optimization",
					OptimizationsView.createOptiIdQuery(((OptimizationJob) job).getOptimization().getId()));
		} else {
			createHandledMenuItem("No optimization exists", null);
		}
	}

	/**
	 * A job counts as deletable only when its own flag allows it and JobUtil does not identify it
	 * as the default backup job. Both the single-job and the job-list menus use this rule.
	 */
	private boolean isJobDeletable(Job job) {
		if (job.isDeletable() && !JobUtil.isDefaultBackupJob(job)) {
			return true;
		}
		return false;
	}

	/**
	 * As in the list case, the disable action is the enable command with the disable parameter set
	 * to "true".
	 */
	private void generateScheduleMenu(Schedule schedule) {
		if (schedule.isEnabled()) {
			Map<String, Object> sqlParams = new HashMap<String, Object>();
			sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.schedule.disable", String.valueOf(true));
			createHandledMenuItem("Disable schedule", "com.tellenia.dv.gui.admin.studio.enableScheduleCommand", sqlParams);
		} else {
			createHandledMenuItem("Enable schedule", "com.tellenia.dv.gui.admin.studio.enableScheduleCommand");
		}
		createHandledMenuItem("Edit schedule", "com.tellenia.dv.gui.admin.studio.editSchedule");
		createHandledMenuItem("Delete schedule", "com.tellenia.dv.gui.admin.studio.deleteSchedule");
		String sql = "Select * from \"SYSLOG.ScheduleHistory\" where parentId='" + schedule.getId() + "'";
		createOpenSqlEditorMenuWithCustomName("Show audit log", ViewUtils.addDescendingSortByOperationTime(sql), true, PresentableUtils.getAuditLogPresentation("schedule"));
	}
}
