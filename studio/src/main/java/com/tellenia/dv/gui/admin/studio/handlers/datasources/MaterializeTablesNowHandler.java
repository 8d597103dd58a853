/*
 * Materializes the selected tables by creating optimizations for them and then starting them
 * behind a progress dialog. A single selected table is wrapped in a TableList, so both selection
 * kinds follow one path. When the warehouse is Redshift, an options dialog supplies the
 * distribution settings. Otherwise a default MaterializationModel(false) is used. The work then
 * runs in a fixed order: create optimizations, apply the distribution style, enable them, and
 * notify that materialization has started. Any BackEndException is surfaced through
 * UiTools.safeExecute.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTypeSelectorUtils;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.MaterializationModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.MaterializationOptionsDialog;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class MaterializeTablesNowHandler extends AbstractMaterializeHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell, @Named(IServiceConstants.ACTIVE_SELECTION) Table table) {
		execute(parentShell, new TableList(table));
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell, @Named(IServiceConstants.ACTIVE_SELECTION) TableList tables) {
		// Only the Redshift path asks the user for options. Cancelling that dialog, with any
		// result other than OK, does nothing.
		if (DatasourceTypeSelectorUtils.isRedshiftDWH(backEnd)) {
			MaterializationOptionsDialog dlg = ContextInjectionFactory.make(MaterializationOptionsDialog.class, context);
			if (dlg.open() == Window.OK) {
				executeAction(parentShell, tables, dlg.getModel());
			}
		} else {
			executeAction(parentShell, tables, new MaterializationModel(false));
		}
	}

	/**
	 * The order matters because the distribution style and distkeys are applied to the new
	 * optimizations before they are enabled. The info notice is sent only if every earlier step
	 * returns without throwing.
	 */
	private void doMateriale(TableList tables, IProgressMonitor monitor, final MaterializationModel model) throws BackEndException {
		List<Optimization> newOpts = backEnd.getJobService().createOptimizations(tables, monitor);
		setOptimizationDistStyle(monitor, model, newOpts);
		runOptimizations(monitor, newOpts);
		notificationService.info(Notification.Info.TABLES_MATERIALIZATION_STARTED);
	}

	private void executeAction(final Shell parentShell, final TableList tables, final MaterializationModel model) {
		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				final ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(parentShell);
				// The first argument, fork=false, runs the work on the UI thread. The second,
				// cancelable=false, hides the cancel button.
				progressDialog.run(false, false, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							doMateriale(tables, monitor, model);
						} catch (BackEndException e) {
							// IRunnableWithProgress.run may throw only InvocationTargetException
							// or InterruptedException. The back-end error is therefore wrapped,
							// which lets it leave progressDialog.run and reach safeExecute.
							throw new InvocationTargetException(e);
						}
					}
				});
			}
		}, "Can`t materialize tables.", () -> ServerVersion.getServerVersion(backEnd));

	}

	@CanExecute
	public boolean canExecute(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
