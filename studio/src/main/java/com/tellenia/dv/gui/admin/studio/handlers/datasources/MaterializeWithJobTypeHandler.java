/*
 * Materializes one selected table through a three-step chain: build an optimization, create a job
 * for it from a dialog, then optionally attach a schedule through a wizard. Each step runs only
 * when the previous one returned non-null, so cancelling any dialog ends the chain quietly. The
 * inherited backEnd and context are shared by all steps, and context also carries the optimization
 * and the wizard to the dialogs built from it by injection.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTypeSelectorUtils;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AbstractCreateJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CreateMaterializationJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.CreateReplicationJobDialog;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.JobModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.MaterializationModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.MaterializationOptionsDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.AddScheduleWizard;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;

public class MaterializeWithJobTypeHandler extends AbstractMaterializeHandler {

	/**
	 * Supplies ensureDWHExists, which createJob calls before the job dialog opens.
	 */
	@Inject
	BackEndManager bkMgr;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final Table table) {
		// The server version is passed as a lambda, so it is not fetched unless safeExecute calls
		// the supplier.
		UiTools.safeExecute(                        
		        new ExceptionExecutable() {                            
		            @Override                            
		            public void run() throws Exception {
		                Optimization opt = createOptimization(table);
		                if (opt == null) {
		                    return;
		                }
		                Job job = createJob(opt);
		                if (job == null) {
		                    return;
		                }
		                createSchedule(job);
		            }
		        },                        
		        "Unable to complete action.",
		        () -> ServerVersion.getServerVersion(backEnd));
	}

	/**
	 * Returns null only when the options dialog is cancelled. Otherwise it gets an optimization
	 * for the table from the backend, with both flags false. It then applies the model through the
	 * inherited setOptimizationDistStyle, passing a one-element list and a no-op monitor.
	 */
	private Optimization createOptimization(Table table) throws BackEndException {
		MaterializationModel model = null;
		Optimization opt = null;
	
		if (DatasourceTypeSelectorUtils.isRedshiftDWH(backEnd)) {
			// get model.
	        MaterializationOptionsDialog dlg = ContextInjectionFactory.make(MaterializationOptionsDialog.class, context);
	        if (dlg.open() != Window.OK) {
	            // cancelled
	        	return opt;
	        }
	        model = dlg.getModel();
		} else {
			// Without the options dialog, a model built with false is used, so
			// setOptimizationDistStyle still runs.
			model = new MaterializationModel(false);
		}
        opt = backEnd.getJobService().createOptimization(table, false, false);
        setOptimizationDistStyle(new NullProgressMonitor(), model, Arrays.asList(new Optimization[] {opt}));
        return opt;
	}
	
	/**
	 * The wizard is put into the context under IWizard before the dialog is made, so the injected
	 * HelpAwareWizardDialog can receive it. Cancelling leaves the job without a schedule.
	 */
	private void createSchedule(Job job) throws BackEndException {
        AddScheduleWizard wiz = new AddScheduleWizard(backEnd, Arrays.asList(new Job[] {job}) );
        context.set(IWizard.class, wiz);
        HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
        wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());
        if (wizardDialog.open() == Window.OK) {
                backEnd.getJobService().createSchedule(job, wiz.getSchedule(), wiz.isScheduleEnabled(), 
                				wiz.getQueueHandler(), wiz.getTimeZone());
        }		
	}

	/**
	 * The optimization goes into the context before makeDialog, so the injected dialog can read
	 * it. Returns null on cancel or when no replication target exists, which stops execute before
	 * scheduling. A job whose model is not enabled is created first and then disabled in a second
	 * call.
	 */
	private Job createJob(Optimization opt) throws Exception {
        context.set(Optimization.class, opt);
        
        AbstractCreateJobDialog createJobDialog = makeDialog();
        
        // retrieve list of eligible datasources for replication
        bkMgr.ensureDWHExists();
		// Only a CreateReplicationJobDialog is checked: if initListEligibleDatasources returns
		// false, an error is shown and the dialog never opens.
		if (createJobDialog instanceof CreateReplicationJobDialog && !((CreateReplicationJobDialog)createJobDialog).initListEligibleDatasources()) {
			CreateReplicationJobDialog.showNoTargetDataSourceError();
			return null;
		}
		
        if (createJobDialog.open() == Window.OK) {
            JobModel model = createJobDialog.getReplicationModel();
            // create job, set enabled
            Job created = createJob(backEnd, opt, model);
            if (model.enabled() == false) {
                backEnd.getJobService().disableJob(created);
            }
            return created;
        }
        return null;
	}

	/**
	 * Overridable hook. The default builds the dialog from the context, which must already hold
	 * the optimization.
	 */
	protected AbstractCreateJobDialog makeDialog() {
		return ContextInjectionFactory.make(CreateMaterializationJobDialog.class, context);
	}

	/**
	 * Enabled once the backend is initialized.
	 */
	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}
}
