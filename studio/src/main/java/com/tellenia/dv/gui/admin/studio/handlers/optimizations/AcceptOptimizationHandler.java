/*
 * Enables each selected optimization by passing true then false to enableOptimization, where
 * AcceptAndRunOptimizationHandler passes true twice. The command is offered only when no selected
 * item is null or already enabled. Failures inside the loop go through UiTools.safeExecute with a
 * fixed message and a lazily evaluated server-version supplier.
 */
package com.tellenia.dv.gui.admin.studio.handlers.optimizations;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;

import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.StructuredSelection;

public class AcceptOptimizationHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final StructuredSelection structuredSelection,
			final IBackEnd backEnd) {

		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				// The list is built inside run, so an exception from the conversion also passes
				// through safeExecute.
				List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
				for (Optimization opt : optimizations) {
					backEnd.getJobService().enableOptimization(opt, true, false);
				}
			}

		}, "Can`t enable an optimization.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@CanExecute
	boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) StructuredSelection structuredSelection) {

		boolean retBl = true;
		List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
		for (Optimization opt : optimizations) {
			// An empty selection keeps retBl true, so this check alone does not disable the
			// command for it.
			if ((opt == null) || (opt.isEnabled())) {
				retBl = false;
				break;
			}
		}
		return retBl;
	}
}
