/*
 * Deletes the selected optimizations in one back-end call after the user confirms, bracketing the
 * work with start and end progress events for the optimizations viewer. The deletion runs through
 * UiTools.safeRunAsync, which also receives the onException callback. That callback refreshes the
 * job service on the SWT UI thread and reports any refresh error itself. The event broker and the
 * back end are injected fields shared by execute and the callback.
 */
package com.tellenia.dv.gui.admin.studio.handlers.optimizations;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class DeleteOptimizationHandler {

	@Inject
	private IEventBroker eventbroker;

	@Inject
	private IBackEnd backEnd;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final StructuredSelection structuredSelection, NotificationService notificationService) {

		// Only the first element's type is checked; the rest of the selection is left to
		// asOptimizationList. Because of the short-circuit, the confirmation dialog appears only
		// after the selection checks pass.
		if (structuredSelection != null
				&& structuredSelection.getFirstElement() != null
				&& structuredSelection.getFirstElement() instanceof Optimization
				&& notificationService.confirm(Notification.Confirm.DELETE_OPTIMIZATION)) {

			final List<Optimization> optimizations = SelectionUtils.asOptimizationList(structuredSelection);

			// Sent before the work is handed to safeRunAsync, so progress is shown from the moment
			// the user confirms.
			eventbroker.send("EVENTTOPIC_OPT_VIEWER_START_PROGRESS", true);

			UiTools.safeRunAsync(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					// The finally ensures the end event follows the start event even when
					// deleteOptimizations throws.
					try {
						backEnd.getJobService().deleteOptimizations(optimizations);
					} finally {
						eventbroker.send("EVENTTOPIC_OPT_VIEWER_END_PROGRESS", true);
					}
				}
			}, "Can`t delete an optimization(s).", onException, () -> ServerVersion.getServerVersion(backEnd));
		}
	}

	/**
	 * Created at construction, but it reads backEnd only when run, so it sees the injected value.
	 */
	private Runnable onException = new Runnable() {
		@Override
		public void run() {
			// syncExec blocks the calling thread until the refresh has run on the UI thread.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						backEnd.getJobService().refresh();
					} catch (Exception e) {
						ExceptionUtils.handleException(e, "Refreshing optimizations", "Not possible to refresh", () -> ServerVersion.getServerVersion(backEnd));
					}
				}
			});
		}
	};
}
