/*
 * Makes each selected optimization visible again through setVisible with true, the counterpart of
 * HideOptimizationHandler, with no confirmation and no safeExecute wrapper.
 */
package com.tellenia.dv.gui.admin.studio.handlers.optimizations;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;

import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.StructuredSelection;

public class UnhideOptimizationHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) StructuredSelection structuredSelection, IBackEnd backEnd) {

		List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
		// An empty selection does nothing, and items that are already visible are passed to
		// setVisible again.
		for (Optimization opt : optimizations) {
			backEnd.getJobService().setVisible(opt, true);
		}
	}
}
