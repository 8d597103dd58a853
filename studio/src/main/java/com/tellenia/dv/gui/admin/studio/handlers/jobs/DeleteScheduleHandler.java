/*
 * Deletes one or several schedules after the user confirms, then sends a synchronous event on the
 * schedule topic for each deletion. There are two @Execute overloads: one takes the active
 * selection as a single Schedule, the other as a List. The injector calls the overload whose
 * arguments it can supply. Both run the backend calls inside safeExecute, so failures are reported
 * through that helper rather than thrown.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;

public class DeleteScheduleHandler {

    @Inject
    IEventBroker eventBroker;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final Schedule schedule, final IBackEnd backEnd,
            NotificationService notificationService) {
        // If the user declines, nothing is deleted and no event is sent.
        if (notificationService.confirm(Notification.Confirm.DELETE_SCHEDULE)) {
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    backEnd.getJobService().deleteSchedule(schedule);
                    // send() delivers the event synchronously, after the deletion has succeeded.
                    // If deleteSchedule throws, this line is skipped.
                    eventBroker.send("EVENTTOPIC_SCHEDULE_TOGGLED", false);
                }
            }, "Can`t delete a schedule.", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

    /**
     * List form of the selection. Elements that are not Schedule objects are silently skipped.
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final List<?> schedules, final IBackEnd backEnd,
            NotificationService notificationService) {
        if (notificationService.confirm(Notification.Confirm.DELETE_SCHEDULE)) {
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    // Each deletion sends its own event, so deleting three schedules sends three
                    // events. If the second delete throws, the first stays deleted, the loop stops
                    // and the rest are left untouched.
                    for (Object schedule : schedules) {
                        if (schedule instanceof Schedule) {
                            backEnd.getJobService().deleteSchedule((Schedule) schedule);
                            eventBroker.send("EVENTTOPIC_SCHEDULE_TOGGLED", false);

                        }

                    }
                }
            }, "Can`t delete schedules.", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

}
