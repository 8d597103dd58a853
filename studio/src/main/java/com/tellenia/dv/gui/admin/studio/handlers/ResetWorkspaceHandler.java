/*
 * Asks the user to confirm a workspace reset, then records the request through a static flag and
 * restarts the workbench. Declining returns at once and changes nothing.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.WorkspaceResetManager;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ResetWorkspaceHandler extends AbstractHandler {

    @Inject
    private NotificationService notificationService;

    @Execute
    public void execute(IWorkbench iWorkbench, EModelService modelService, MApplication app, EPartService partService) {

        boolean confirm = notificationService.confirm(Notification.Confirm.RESET_WORKSPACE);
        if (!confirm) {
            return;
        }
        // The flag is set before restart is called, because restart starts shutting the workbench
        // down and nothing after that call can be relied on to run.
        WorkspaceResetManager.setResetWorkspaceFlag();
        iWorkbench.restart();
    }
}
