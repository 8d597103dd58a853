/*
 * Edits the job chosen in the workbench selection, with one @Execute overload for each job kind:
 * optimization (complete or incremental replication), copy-over-source-table, SQL and clean-up
 * jobs, matching the types that canExecute accepts. Each overload first re-reads the job from the
 * back end and, if it no longer exists, shows an information dialog and stops. Otherwise it opens
 * an edit dialog or wizard created through the injected Eclipse context, and on OK sends the new
 * settings to the job service inside UiTools.safeExecute. The two replication overloads skip the
 * update when hasChanges finds nothing altered. Each successful update ends by sending
 * EVENTTOPIC_JOBUI_REFRESH.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.CleanUpJob;
import com.tellenia.dv.gui.admin.backend.Jobs.CopyOverSourceTableJob;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.OptimizationJob;
import com.tellenia.dv.gui.admin.backend.Jobs.SqlJob;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AdvancedJobForm;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CompleteLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CopyOverSourceLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CreateReplicationJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.EditCleanUpJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.EditCleanUpJobModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.EditReplicationJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.IncrementalLoad;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.ReplicationModel;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.EditSQLJobWizard;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditJobHandler {
	private static final Logger LOG = LoggerFactory.getLogger(EditJobHandler.class);

	/**
	 * Shared injection context: each overload puts the job or wizard into it before making the
	 * dialog, so the object is available for injection when the dialog is created.
	 */
	@Inject
	private IEclipseContext context;

	@Inject
	private IEventBroker eventBroker;

	/**
	 * Handles complete and incremental replication jobs. A failed refresh is only logged, and
	 * editing continues with the job as it stands.
	 */
	@Execute
	public void execute(final IBackEnd backEnd,
			@Named(IServiceConstants.ACTIVE_SELECTION) final OptimizationJob oldJob) {

		try {
			if (backEnd.getJobService().refreshJob(oldJob) == null) {
				showDeletedJobDialog();
				return;
			}
		} catch (BackEndException e1) {
			LOG.error("Failed to refresh job", e1);
		}
		
		// Stored under Job.class before make, so the dialog built from this context can receive
		// the job being edited.
		context.set(Job.class, oldJob);
		final EditReplicationJobDialog editJobDialog = ContextInjectionFactory.make(EditReplicationJobDialog.class,
				context);

		if (editJobDialog.open() == Window.OK) {
			final JobModel jobModel = editJobDialog.getReplicationModel();

			// Pressing OK without altering the advanced parameters or the load settings sends
			// nothing to the back end and fires no refresh event.
			if (!hasChanges(jobModel, oldJob)) {
				return;
			}

			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					// The old job is passed in a one-element list to batchRemoveJobInternal before
					// any change call, whatever the model type turns out to be.
					backEnd.getJobService().batchRemoveJobInternal(Arrays.asList(new Job[] { oldJob }));
					ReplicationModel model = jobModel.getReplicationModel();
					// The model type selects both the cast and the call. Complete passes
					// CompleteLoad's native-stats flag. Incremental passes IncrementalLoad's
					// row-check and identity expressions plus its delete and stats flags. Any
					// other type changes nothing but still sends the refresh event.
					switch (model.getType()) {
					case Complete:	
						backEnd.getJobService().changeOptimizationJob(oldJob.getId(),
							jobModel.getParallelRunsAllowed(),
							((CompleteLoad) model).isGatherNativeStats(),
							jobModel.getRetryCounter(),
							jobModel.getRetryDelay(),
							jobModel.getRunTimeOut(),
							jobModel.enabled());
						break;
					case Incremental:
						backEnd.getJobService().changeIncrementalOptimizationJob(oldJob.getId(),
							jobModel.getParallelRunsAllowed(),
							((IncrementalLoad) model).rowCheckExpression,
							((IncrementalLoad) model).identityExpression,
							((IncrementalLoad) model).deleteOldData,
							((IncrementalLoad) model).gatherNativeStats,
							jobModel.getRetryCounter(),
							jobModel.getRetryDelay(),
							jobModel.getRunTimeOut(),
							jobModel.enabled());
						break;
					default:
					}
					
					eventBroker.send("EVENTTOPIC_JOBUI_REFRESH", true);					
				}
			}, "Can`t update replication job.", () -> ServerVersion.getServerVersion(backEnd));
		}
	}

	/**
	 * Copy-over variant; unlike the others it declares throws Exception and checks for eligible
	 * data sources before the dialog opens.
	 */
	@Execute
	public void execute(final IBackEnd backEnd,
			@Named(IServiceConstants.ACTIVE_SELECTION) final CopyOverSourceTableJob oldJob) throws Exception{
		try {
			if (backEnd.getJobService().refreshJob(oldJob) == null) {
				showDeletedJobDialog();
				return;
			}
		} catch (BackEndException e1) {
			LOG.error("Failed to refresh job", e1);
		}
		
		context.set(Job.class, oldJob);
		final EditReplicationJobDialog editJobDialog = ContextInjectionFactory.make(EditReplicationJobDialog.class, context);
		
		// When initListEligibleDatasources reports false, the shared no-target error is shown and
		// the dialog never opens.
		if(!editJobDialog.initListEligibleDatasources()){
			CreateReplicationJobDialog.showNoTargetDataSourceError();
			return;
		}
		
		if (editJobDialog.open() == Window.OK) {
			final JobModel jobModel = editJobDialog.getReplicationModel();
			
			if (!hasChanges(jobModel, oldJob)) {
				return;
			}
			
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					ReplicationModel model = jobModel.getReplicationModel();
					String sourceTableName = ((CopyOverSourceLoad)model).getSourceTable();
					String destTableName = ((CopyOverSourceLoad)model).getTargetTable();
					// The description is built from the two tables, e.g. source A and target B
					// give "Copy A over B". The cleanup choice is sent as its enum name, and the
					// literal true is passed as the fourth argument.
					backEnd.getJobService().changeCopyOverSourceTableJob(oldJob,
							((CopyOverSourceLoad)model).getCleanup().name(),
							String.format("Copy %s over %s", sourceTableName, destTableName),
							true, 
							jobModel.getRetryCounter(),
							jobModel.getRetryDelay(), 
							jobModel.getRunTimeOut(),
							jobModel.getParallelRunsAllowed(), 
							sourceTableName, 
							destTableName,
							jobModel.enabled());
					
					eventBroker.send("EVENTTOPIC_JOBUI_REFRESH", true);					
				}
			}, "Can`t update replication job.", () -> ServerVersion.getServerVersion(backEnd));
			
		}
		
	}
	
	/**
	 * SQL jobs use a wizard instead of a dialog; it is placed in the context as IWizard so the
	 * HelpAwareWizardDialog made from the context can pick it up. No change check is made here, so
	 * OK always leads to updateSQLJob.
	 */
	@Execute
	public void execute(final IBackEnd backEnd, @Named(IServiceConstants.ACTIVE_SELECTION) final SqlJob job) {

		try {
			if (backEnd.getJobService().refreshJob(job) == null) {
				showDeletedJobDialog();
				return;
			}
		} catch (BackEndException e) {
			LOG.error("Failed to refresh job", e);
		}

		final EditSQLJobWizard wiz = new EditSQLJobWizard(job, context);
		context.set(IWizard.class, wiz);

		HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
		wizardDialog.setPageSize(IAppConstants.Sizes.getGenericDialog());

		if (wizardDialog.open() == Window.OK) {
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {

					// Script, description and advanced settings are read from the wizard only
					// after it has closed with OK.
					final AdvancedJobForm advancedJobForm = wiz.getAdvancedJobForm();
					backEnd.getJobService().updateSQLJob(job, wiz.getScript(), wiz.getJobDescription(),
							advancedJobForm.getParallelRunsAllowed(), advancedJobForm.getRetryCounter(),
							advancedJobForm.getRetryDelay(), advancedJobForm.getRunTimeOut(),
							advancedJobForm.enabled());

					eventBroker.send("EVENTTOPIC_JOBUI_REFRESH", true);
				}
			}, "Can`t update SQL job", () -> ServerVersion.getServerVersion(backEnd));
		}
	}

	/**
	 * Clean-up jobs get their own dialog, which finds the job in the context under
	 * CleanUpJob.class.
	 */
	@Execute
	public void execute(IBackEnd backEnd, @Named(IServiceConstants.ACTIVE_SELECTION) final CleanUpJob job) {

		try {
			if (backEnd.getJobService().refreshJob(job) == null) {
				showDeletedJobDialog();
				return;
			}
		} catch (BackEndException e) {
			LOG.error("Failed to refresh job", e);
		}

		context.set(CleanUpJob.class, job);
		final EditCleanUpJobDialog editJobDialog = ContextInjectionFactory.make(EditCleanUpJobDialog.class, context);

		if (editJobDialog.open() == Window.OK) {

			// Frequency is written as a job property only when it is present and positive. Days
			// and stages to keep are stored under the same rule. The advanced parameters are
			// always sent last, followed by the refresh event.
			UiTools.safeExecute(() -> {

					EditCleanUpJobModel model = editJobDialog.getModel();
					Integer dayOfMonth = model.getDayOfMonth();

					if (dayOfMonth != null && dayOfMonth < 0) {
						backEnd.getJobService().setJobProperty(job.getId(),
								EditCleanUpJobModel.Properties.CALENDAR_FIELD_VALUE.name(),
								String.valueOf(dayOfMonth));
					}

					Integer frequency = model.getFrequency();

					if (frequency != null && frequency > 0) {
						backEnd.getJobService().setJobProperty(job.getId(), EditCleanUpJobModel.Properties.FREQUENCY.name(),
								String.valueOf(frequency));
					}

					Integer daysToKeep = model.getDaysToKeep();

					if (daysToKeep != null && daysToKeep > 0){
						// Days and stages to keep are stored as server default values under
						// CLEANER_* keys, not as properties of this job.
						backEnd.getServerPreferencesService().setDefaultValue("CLEANER_DAYS_TO_KEEP", String.valueOf(daysToKeep));
					}

					Integer stagesToKeep = model.getStagesToKeep();

					if (stagesToKeep != null && stagesToKeep > 0){
						backEnd.getServerPreferencesService().setDefaultValue("CLEANER_STAGES_TO_KEEP", String.valueOf(stagesToKeep));
					}

					AdvancedJobForm advancedJobForm = editJobDialog.getAdvancedJobForm();
					backEnd.getJobService().changeJobParameters(job, advancedJobForm.getParallelRunsAllowed(),
							advancedJobForm.getRetryCounter(), advancedJobForm.getRetryDelay(),
							advancedJobForm.getRunTimeOut(), advancedJobForm.enabled());

					eventBroker.send("EVENTTOPIC_JOBUI_REFRESH", true);
			}, "Can`t update cleanup job.", () -> ServerVersion.getServerVersion(backEnd));

		}
	}


	/**
	 * Returns true when anything editable differs from the stored job. The advanced parameters are
	 * compared first for every job kind, then the load settings specific to the job type.
	 */
	private boolean hasChanges(JobModel jobModel, com.tellenia.dv.gui.admin.backend.Jobs.Job oldJob) {
		if (advanceParamsChanged(jobModel, oldJob))
			return true;
		
		if (oldJob instanceof CopyOverSourceTableJob) {
			CopyOverSourceTableJob copyOverJob = (CopyOverSourceTableJob)oldJob;
			CopyOverSourceLoad copyOverModel = (CopyOverSourceLoad)jobModel.getReplicationModel();
			
			// the description holds the job settings as comma-separated key=value pairs
			Properties props = new Properties();
			try {
				// Commas become line breaks so that Properties.load reads each pair as its own
				// line, e.g. "sourceTable=A,targetTable=B" yields sourceTable=A and targetTable=B.
				// A read failure counts as a change.
				props.load(new StringReader(copyOverJob.getDescription().replaceAll(",", "\n")));
			} catch (IOException e) {
				return true;
			}
			// The stored cleanup method is upper-cased before being compared with the enum name,
			// so lower-case stored text still matches the constant of the same name.
			if (    copyOverModel.getTargetTable().equals(props.getProperty("targetTable")) && 
					copyOverModel.getSourceTable().equals(props.getProperty("sourceTable")) &&
					copyOverModel.getCleanup().name().equals(props.getProperty("cleanupMethod").toUpperCase()))
				return false;			
				return true;
		}

		// For a non-incremental job the model is cast to CompleteLoad and only the native-stats
		// flag is compared. For an incremental job, both expressions are compared null-aware
		// through equals, and both flags are compared.
		if (!oldJob.isIncremental()) {
			CompleteLoad model = (CompleteLoad) jobModel.getReplicationModel();
			if (model.isGatherNativeStats() == oldJob.isGatherNativeStats())
				return false;

		} else {
			IncrementalLoad model = (IncrementalLoad) jobModel.getReplicationModel();
			
			if (equals(model.rowCheckExpression,
					oldJob.getNewRowCheckExp())
					&& equals(model.identityExpression,
							oldJob.getIdentityExpression())
					&& oldJob.isDeleteOldData() == model.deleteOldData
					&& oldJob.isGatherNativeStats() == model.gatherNativeStats)
				return false;
		}
		
		return true;
		
	}

	/**
	 * Returns false only when all five advanced settings match. The enabled check compares against
	 * the negated disabled flag, e.g. model enabled true with stored disabled false counts as
	 * unchanged.
	 */
	private boolean advanceParamsChanged(JobModel newModel, com.tellenia.dv.gui.admin.backend.Jobs.Job oldJob) {
		if (newModel.getParallelRunsAllowed() == oldJob.getParallelRunsAllowed()
				&& newModel.getRetryCounter() == oldJob.getRetryCounter()
				&& newModel.getRetryDelay() == oldJob.getRetryDelay()
				&& newModel.getRunTimeOut() == oldJob.getRunTimeOut() 
				&& newModel.enabled() == !oldJob.disabled())
			return false;
		
		return true;
	}

	/**
	 * Enables the command only for the four job kinds that have an execute overload; any other
	 * selection, including null, gives false.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) Job job) {
		if (job instanceof SqlJob || job instanceof OptimizationJob || job instanceof CleanUpJob
				 || job instanceof CopyOverSourceTableJob)
			return true;

		return false;
	}
	
	/**
	 * Null-aware comparison: two nulls are equal and a single null is not. When s1 is null and s2
	 * is not, s2.equals(null) yields false.
	 */
	private boolean equals(String s1, String s2) {
		if (s1 == s2)
			return true;

		return s1 != null ? s1.equals(s2) : s2.equals(s1);
	}
	
	/**
	 * Takes its parent from the current Display, which Display.getCurrent() provides only on the
	 * UI thread.
	 */
	private void showDeletedJobDialog(){
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Deleted job", "The selected job has been deleted.");
	}
}
