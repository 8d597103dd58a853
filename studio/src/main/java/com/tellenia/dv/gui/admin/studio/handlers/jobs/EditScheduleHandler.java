/*
 * Edits the schedule currently selected in the workbench through a wizard and saves the result
 * through the job service. The schedule is first re-read from the back end. If it is gone, or it
 * is a chained schedule with no chain loaded, an information dialog is shown instead. On OK, the
 * wizard's schedule, enabled flag, queue handler and time zone are passed to updateSchedule.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.EditScheduleWizard;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditScheduleHandler {

	private static final Logger LOG = LoggerFactory.getLogger(EditScheduleHandler.class);

	@Inject
	ESelectionService selectionService;

	@Inject
	private IEclipseContext context;

	@Inject
	private IBackEnd backEnd;

	/**
	 * Any selection that is not a Schedule, including an empty one, makes the command do nothing.
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		if (selectionService.getSelection() instanceof Schedule) {
			final Schedule schedule = (Schedule) selectionService.getSelection();
			
			try {
				if (backEnd.getJobService().refreshSchedule(schedule) == null) {
					MessageDialog.openInformation(shell, "Deleted schedule", "The selected schedule has been deleted.");
					return;
				}
			} catch (BackEndException e) {
				// A failed refresh is only logged, and editing continues with the schedule as it
				// was.
				LOG.error("Failed to refresh schedule", e);
			}
			
			// The type is matched ignoring case; a chained description whose chain is null cannot
			// be edited here, so the wizard never opens.
			if (schedule.getDescription().getType().equalsIgnoreCase(ScheduleDescription.CHAINED)
					&& schedule.getDescription().getChain() == null) {

				MessageDialog.openInformation(shell, "Unsupported schedule definition",
						"Selected schedule has a definition that is not supported by CData Virtuality Studio.");

				return;
			}

			// The wizard receives the schedule's current enabled flag along with the schedule and
			// the back end.
			final EditScheduleWizard wiz = new EditScheduleWizard(schedule, schedule.isEnabled(), backEnd);
			context.set(IWizard.class, wiz);

			HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
			wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());

			// An UnsupportedOperationException that reaches this block, for example from opening
			// the wizard, ends in the same unsupported-definition message as the chained check.
			try {

				if (wizardDialog.open() == Window.OK)
					UiTools.safeExecute(new ExceptionExecutable() {

						@Override
						public void run() throws Exception {
							String queueHandler = wiz.getQueueHandler();

							// When the wizard gives no queue handler, a schedule whose job is
							// deletable goes to "default" and any other to "system".
							if (queueHandler == null)
								queueHandler = schedule.getJob().isDeletable() ? "default"
										: "system";

							backEnd.getJobService().updateSchedule(schedule, wiz.getSchedule(),
									wiz.isScheduleEnabled(), queueHandler, wiz.getTimeZone());
						}
					}, "Can`t update a schedule.", () -> ServerVersion.getServerVersion(backEnd));

			} catch (UnsupportedOperationException e) {
				MessageDialog.openInformation(shell, "Unsupported schedule definition",
						"Selected schedule has a definition that is not supported by CData Virtuality Studio.");
			}
		}

	}

}
