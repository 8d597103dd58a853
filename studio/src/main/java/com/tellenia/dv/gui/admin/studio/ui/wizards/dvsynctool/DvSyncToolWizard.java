/*
 * Wizard with a single settings page. On finish it collects the selected objects and asks for
 * confirmation in a dialog. Once confirmed, it runs the real synchronization in the wizard
 * container with a progress monitor, then posts a completion notice. The finish result comes from
 * the sync, so cancelling the dialog or a failed sync returns false and the wizard stays open.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.DvSyncConfirmationDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

public class DvSyncToolWizard extends Wizard {
	/**
	 * Assigned in addPages and read by performFinish and doSync, so addPages must run before
	 * either.
	 */
	private static DvSyncSettingsPage dvSyncSettingsPage;

	@Inject
	IEclipseContext context;
	@Inject
	IBackEnd backEnd;
	@Inject
	NotificationService notificationService;
	private DvSyncConfirmationDialog dvSyncConfirmationDialog;

	/**
	 * The dialog shows the same objects whose script is later generated, because both come from
	 * the settings page's checked state.
	 */
	public boolean performFinish() {
		List<Object> selectedDvSyncObjects = dvSyncSettingsPage.getSelectedDvSyncObjects();
		dvSyncConfirmationDialog = new DvSyncConfirmationDialog(getShell(), context, selectedDvSyncObjects);
		final AtomicBoolean result = new AtomicBoolean(false);
		if (dvSyncConfirmationDialog.open() == Window.OK) {
			try {
				// Runs forked on a separate thread and cannot be cancelled. run blocks until
				// doSync has stored its result.
				getContainer().run(true, false, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						result.set(doSync(monitor));
						monitor.done();
					}
				});
				// Shown whenever run returns without throwing an exception.
				notificationService.info(Notification.Info.DV_SYNC_COMPLETED);
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			}
		}
		return result.get();
	}

	@Inject
	DvSyncToolWizard() {
		super();
		setWindowTitle("CData Virtuality synchronization wizard");
		setNeedsProgressMonitor(true);
	}

	/**
	 * Generates and executes the script with dryRun false. The returned script text is discarded,
	 * and only safeExecute's success flag is kept.
	 */
	private boolean doSync(IProgressMonitor monitor) {
		return UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				dvSyncSettingsPage.sync(false);
			}
		}, "Unable to complete Dv Sync", () -> ServerVersion.getServerVersion(backEnd));
	}

	@Override
	public void addPages() {
		// Built through the injection factory so the page receives the context and backend it
		// injects.
		dvSyncSettingsPage= ContextInjectionFactory.make(DvSyncSettingsPage.class, context);
		addPage(dvSyncSettingsPage);
	}

	public Image getDefaultPageImage() {
		return UiTools.getPNGImage("refresh64");
	}

	public DvSyncSettingsPage getDvSyncSettingsPage() {
		return this.dvSyncSettingsPage;
	}
}
