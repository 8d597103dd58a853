/*
 * Disables each selected optimization by calling enableOptimization with false for both flags,
 * inside UiTools.safeExecute with a fixed message and a server-version supplier. The command is
 * offered only when every selected item is a non-null optimization that is currently enabled. This
 * mirrors the accept handlers' check with the enabled test inverted.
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

public class DisableOptimizationHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final StructuredSelection structuredSelection,
			final IBackEnd backEnd) {

		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
				for (Optimization opt : optimizations) {
					// Called for every item without repeating the canExecute test, so an already
					// disabled item is still passed through.
					backEnd.getJobService().enableOptimization(opt, false, false);
				}
			}

		}, "Can`t disable an optimization.", () -> ServerVersion.getServerVersion(backEnd));
	}

	@CanExecute
	boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) StructuredSelection structuredSelection) {

		boolean retBl = true;
		List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
		for (Optimization opt : optimizations) {
			// One disabled or null item among several gives false; an empty selection leaves retBl
			// true.
			if ((opt == null) || (!opt.isEnabled())) {
				retBl = false;
				break;
			}
		}
		return retBl;
	}
}
