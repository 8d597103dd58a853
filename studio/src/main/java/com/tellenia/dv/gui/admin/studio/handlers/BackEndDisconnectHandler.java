/*
 * Enabled only while the back end is initialized. disconnect runs only when the user accepts the
 * confirmation; if they decline, the connection is left unchanged.
 */
package com.tellenia.dv.gui.admin.studio.handlers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Disconnects from the back-end after the user confirms it
 */
public class BackEndDisconnectHandler {

    @Execute
    public void execute(IBackEnd backEnd, NotificationService notificationService) {
        if (notificationService.confirm(Notification.Confirm.DISCONNECT)) {
            backEnd.disconnect();
        }
    }

    @CanExecute
    public boolean canExecute(IBackEnd backEnd) {
        return backEnd.isInitialized();
    }

}
