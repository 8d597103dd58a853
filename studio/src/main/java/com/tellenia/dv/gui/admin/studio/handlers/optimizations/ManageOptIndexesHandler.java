/*
 * Opens the recommended-index dialog for the currently selected optimization and, when the dialog
 * is confirmed, flushes its model while the optimizations viewer shows progress. The optimization
 * comes from the injected selection service rather than an execute parameter. The model is built
 * from the injected back end. After the dialog closes, optimization states are refreshed whatever
 * the user chose. The command is enabled only while the back end reports itself initialised.
 */
package com.tellenia.dv.gui.admin.studio.handlers.optimizations;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;
import com.tellenia.dv.gui.admin.studio.ui.view.indexes.RecommendedIndexDialog;
import com.tellenia.dv.gui.admin.studio.ui.view.indexes.RecommendedIndexModel;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class ManageOptIndexesHandler {

	@Inject
	IBackEnd backEnd;

	@Inject
	private IHelpService helpService;

	@Inject
	ESelectionService selectionService;

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) final Shell shell) {

		UiTools.safeExecute(new ExceptionExecutable() {

			@Override
			public void run() throws Exception {
				RecommendedIndexModel model = new RecommendedIndexModel(backEnd, getOptimization());
				RecommendedIndexDialog dlg = new RecommendedIndexDialog(shell, model, helpService);

				// JFace returns 0 for Window.OK, so any other return code, such as cancel, skips
				// the flush.
				if (dlg.open() == 0) {
					initProcess(model);
				}
				// Runs after both confirm and cancel, but not if building the model, opening the
				// dialog or flushing throws.
				backEnd.getJobService().refreshOptimizationStates();
			}

		}, "Can't initialize index management form.", () -> ServerVersion.getServerVersion(backEnd));
	}

	private void initProcess(RecommendedIndexModel model) throws BackEndException {
		// The end event is sent only when flush invokes the callback, so the viewer's progress
		// state depends on flush calling it.
		eventBroker.send("EVENTTOPIC_OPT_VIEWER_START_PROGRESS", Boolean.TRUE);
		model.flush(new Runnable() {

			@Override
			public void run() {
				eventBroker.send("EVENTTOPIC_OPT_VIEWER_END_PROGRESS", Boolean.TRUE);
			}
		});
	}

	private Optimization getOptimization() {
		Optimization opt = null;
		// Accepts either a bare Optimization or a StructuredSelection, taking only the first
		// optimization from the latter; for anything else, or an empty list, null is passed to the
		// model.
		if (selectionService.getSelection() instanceof Optimization) {
			opt = (Optimization) selectionService.getSelection();
		} else if (selectionService.getSelection() instanceof StructuredSelection) {
			StructuredSelection structuredSelection = (StructuredSelection) selectionService.getSelection();
			List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);
			if (!optimizations.isEmpty()) {
				opt = optimizations.get(0);
			}
		}
		return opt;
	}

	@CanExecute
	public boolean backEndInitialized(IBackEnd backEnd) {
		return backEnd.isInitialized();
	}

}
