/*
 * Runs each selected optimization by calling enableOptimization with the optimization's current
 * enabled state and true, so its enabled flag is passed back unchanged. As in the accept-and-run
 * handler, BackEndManager.ensureDWHExists is called first, outside the safeExecute wrapper. The
 * command is offered for any selection without null items, regardless of enabled state.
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

public class RunOptimizationHandler {

	@Inject
	BackEndManager bkMgr;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final StructuredSelection structuredSelection,
			final IBackEnd backEnd) {

		bkMgr.ensureDWHExists();

		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
				for (Optimization opt : optimizations) {
					// For example, a disabled optimization is passed false, true and an enabled
					// one is passed true, true.
					backEnd.getJobService().enableOptimization(opt, opt.isEnabled(), true);
				}
			}

		}, "Can`t run an optimization.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@CanExecute
	boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) StructuredSelection structuredSelection) {

		boolean retBl = true;
		List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
		for (Optimization opt : optimizations) {
			// Only null items block the command; an empty selection yields true.
			if (opt == null) {
				retBl = false;
				break;
			}
		}
		return retBl;
	}
}
