/*
 * Enables each selected optimization through the job service with both boolean arguments set to
 * true. The command is offered only when every selected item is a non-null optimization that is
 * not yet enabled. Before the loop, the injected BackEndManager is asked to ensure the DWH exists.
 * The loop then runs inside UiTools.safeExecute, which receives a fixed error text and a
 * server-version supplier that is evaluated only when it is called.
 */
package com.tellenia.dv.gui.admin.studio.handlers.optimizations;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.StructuredSelection;

public class AcceptAndRunOptimizationHandler {

	@Inject
	BackEndManager bkMgr;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final StructuredSelection structuredSelection,
			final IBackEnd backEnd) {

		// Runs before and outside the safeExecute wrapper, so anything it throws is not reported
		// with this handler's message.
		bkMgr.ensureDWHExists();

		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
				for (Optimization opt : optimizations) {
					backEnd.getJobService().enableOptimization(opt, true, true);
				}
			}

		}, "Can`t enable and run selected optimization.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@CanExecute
	boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) StructuredSelection structuredSelection) {

		boolean retBl = true;
		List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
		for (Optimization opt : optimizations) {
			// Stops at the first null or already enabled item, so two optimizations where the
			// second is enabled give false; an empty selection never enters the loop and leaves
			// retBl true.
			if ((opt == null) || (opt.isEnabled())) {
				retBl = false;
				break;
			}
		}
		return retBl;
	}
}
