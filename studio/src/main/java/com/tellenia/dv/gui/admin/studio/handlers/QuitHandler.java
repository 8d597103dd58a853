/*
 * Closes the workbench only after the user accepts the exit confirmation. Declining leaves the
 * application running and does nothing else.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.IWorkbench;

public class QuitHandler {

	@Execute
	public void execute(final IWorkbench workbench, final IEclipseContext context, final NotificationService notificationService) throws InvocationTargetException, InterruptedException {
		if (notificationService.confirm(Notification.Confirm.EXIT)) {
			workbench.close();
		}
	}

}
