/*
 * Deletes stored statistics for a schema, a single table or a list of tables after the user
 * confirms. Each @Execute variant reduces its selection to a list of resource names. All variants
 * then share one confirm-then-delete path that makes a single backend call inside safeExecute. The
 * backend and notification service are injected as fields rather than passed per call.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.utils.TableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;

public class DeleteStatsHandler {

    @Inject
    private IBackEnd backEnd;

    @Inject
    private NotificationService notificationService;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Schema schema) {
        // A schema is identified by its plain name, while tables use their full name.
        confirmAndDelete(Arrays.asList(schema.getName()));
    }

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) Table table) {
        confirmAndDelete(Arrays.asList(table.getFullName()));
    }

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) TableList tables) {
        // An empty TableList produces an empty list. The user is still asked to confirm, and
        // deleteStatistics is still called with no names.
        List<String> resources = new ArrayList<String>();
        for (Table table : tables) {
            resources.add(table.getFullName());
        }
        confirmAndDelete(resources);
    }

    /**
     * Shared by all three variants. resources is final so the anonymous class can capture it.
     */
    private void confirmAndDelete(final List<String> resources) {
        if (notificationService.confirm(Notification.Confirm.DELETE_RESOURCE_STATS)) {
            UiTools.safeExecute(new ExceptionExecutable() {

                @Override
                public void run() throws Exception {
                    // All names go in one call, so the backend receives the whole batch at once
                    // rather than one request per table.
                    backEnd.getDatasourceService().deleteStatistics(resources);
                }
            }, "Unable to complete operation", () -> ServerVersion.getServerVersion(backEnd));
        }

    }
}
