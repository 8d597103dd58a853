/*
 * Creates materialization jobs with one shared schedule for one or more tables. execute gathers
 * the inputs first: an optional options model, then schedule settings from a wizard. Only then
 * does it call materialize, which runs the backend work under a progress dialog. There the
 * optimizations are created and given the model's settings, and each gets its own job scheduled
 * from the same description; a notification reports the outcome. Cancelling either dialog ends the
 * command with no backend change.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTypeSelectorUtils;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.MaterializationModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.MaterializationOptionsDialog;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.AddScheduleWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

public class MaterializeWithScheduleHandler extends AbstractMaterializeHandler {

    /**
     * A single-table selection is wrapped in a TableList so both selections share one path.
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell,
    		@Named(IServiceConstants.ACTIVE_SELECTION) Table table,
            @Named("com.tellenia.dv.gui.admin.studio.commandparameter.materializeTablesNow") @Optional String matNow) {

        execute(parentShell, new TableList(table), matNow);
    }

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell,
    		@Named(IServiceConstants.ACTIVE_SELECTION) TableList tables,
            @Named("com.tellenia.dv.gui.admin.studio.commandparameter.materializeTablesNow") @Optional String matNow) {

        // Only the text "true", in any letter case, turns on immediate materialization. A missing
        // (null) or other parameter gives false.
        boolean materializeNow = Boolean.valueOf(true).toString().equalsIgnoreCase(matNow);

        MaterializationModel model = null;

        if (DatasourceTypeSelectorUtils.isRedshiftDWH(backEnd)) {
	        // get model.
	        MaterializationOptionsDialog dlg = ContextInjectionFactory.make(MaterializationOptionsDialog.class, context);
	        if (dlg.open() != Window.OK) {
	            // cancelled
	            return;
	        }
	        model = dlg.getModel();
        } else {
        	model = new MaterializationModel(false);
        }

		// The wizard starts with an empty job list because the jobs are only created after it
		// closes, in materialize.
		AddScheduleWizard wiz = new AddScheduleWizard(backEnd, Collections.emptyList());
		context.set(IWizard.class, wiz);
		HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
		wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());
		if (wizardDialog.open() == Window.OK) {
			materialize(parentShell, tables, wiz.getSchedule(), wiz.isScheduleEnabled(), wiz.getQueueHandler(),
					wiz.getTimeZone(), materializeNow, model);
		}
	}

	/**
	 * Chooses how optimizations are created from materializeNow and the schedule. It then creates
	 * a job per optimization and schedules each with the wizard's values. Progress work units
	 * equal the number of optimizations.
	 */
	private void materialize(final Shell parentShell, final TableList tables, final ScheduleDescription description,
			final boolean scheduleEnabled, final String queueHandler, final String cronTimeZone,
			final boolean materializeNow, final MaterializationModel model) {
        UiTools.safeExecute(                        
                new ExceptionExecutable() {
                    
                    @Override
                    public void run() throws Exception {
                        ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(parentShell);
                        // With fork false the work runs on the calling UI thread, and with
                        // cancelable false it cannot be cancelled, so the loop either completes or
                        // fails.
                        progressDialog.run(false, false, new IRunnableWithProgress() {
                            @Override
                            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                try {
                                    List<Optimization> newOpts = null;
                                    // Three cases: a conflicting schedule gets enabled
                                    // optimizations, materializeNow alone creates and materializes
                                    // them, and otherwise they are only created. Example:
                                    // materializeNow with a ONCE schedule and a start delay of 0
                                    // takes this first branch, not the second.
                                    if (isConflicted(description, materializeNow)) {
                                        newOpts = backEnd.getJobService().createEnabledOptimizations(tables, monitor);                                            
                                    } else if (materializeNow) {
                                        newOpts = backEnd.getJobService().
                                                createAndMaterializeOptimizations(tables, monitor);
                                    } else {
                                        newOpts = backEnd.getJobService().createOptimizations(tables, monitor);
                                    }
                                    setOptimizationDistStyle(monitor, model, newOpts);
                                    monitor.beginTask("Creating jobs", newOpts.size());
                                    for (Optimization opt : newOpts) {
                                        // Every job is created with false as the second argument;
                                        // the schedule created next uses scheduleEnabled from the
                                        // wizard.
                                        Job job = backEnd.getJobService().createOptimizationJob(opt, false);
                                        backEnd.getJobService().createSchedule(job, description, scheduleEnabled, queueHandler, cronTimeZone);
                                        monitor.worked(1);
                                    }
                                    // Reached only after every job and schedule was created; the
                                    // message depends on materializeNow.
                                    notificationService.info(materializeNow ? 
                                            Notification.Info.TABLES_MATERIALIZATION_STARTED_JOBS_CREATED : 
                                                Notification.Info.TABLES_MATERIALIZATION_JOBS_CREATED);                                    

                                } catch (BackEndException e) {
                                    // Wrapping is needed because the runnable may only throw
                                    // InvocationTargetException or InterruptedException;
                                    // ProgressMonitorDialog.run rethrows it to safeExecute.
                                    throw new InvocationTargetException(e);
                                }
                            }
                        });
                    }
                },
                "Can`t materialize tables.",
                () -> ServerVersion.getServerVersion(backEnd));
    }
    
    /**
     * True only when materializeNow is set, the type is ONCE or INTERVAL, and the start delay is
     * exactly 0. For example, INTERVAL with a delay of 5 gives false, as does any type when
     * materializeNow is false.
     */
    private boolean isConflicted(ScheduleDescription description, boolean materializeNow) {
    	if (materializeNow && (description.getType().equals(ScheduleDescription.ONCE) ||
    							description.getType().equals(ScheduleDescription.INTERVAL)) &&
    							description.getStartDelay() == 0) {
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Enabled once the backend is initialized.
	 */
	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
