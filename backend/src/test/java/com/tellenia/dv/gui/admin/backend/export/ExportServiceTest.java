/*
 * Builds one of each configuration object on the server: a PostgreSQL data source, a schema with a
 * view, a role with a permission, a user, a scheduled SQL job, a default option and SMTP settings.
 * It then appends each export section in turn to one StringBuilder and checks that the script
 * holds the expected procedure calls. All sections share the buffer and the ';;' separator, so the
 * order of the calls here is the order in the script.
 */
package com.tellenia.dv.gui.admin.backend.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.users.UserService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Exports the configuration as the studio's export wizard does; jobs need a display (see
 * JobServiceTest).
 */
class ExportServiceTest extends ServerTestSupport {

    @Test
    void configurationIsWrittenAsAScript() throws Exception {
        addPostgres("pg");
        SchemaService schemas = backEnd.getSchemaService();
        schemas.createVirtualSchema("sales");
        schemas.importView("CREATE VIEW sales.v AS SELECT 1 AS id");
        UserService users = backEnd.getUserService();
        users.createRole("reader");
        users.addRolePermission(users.getRole("reader"), "sales.v", "R");
        users.createUser("bob", "pw", Collections.singletonList(users.getRole("reader")));
        JobService jobs = backEnd.getJobService();
        Job job = jobs.createSQLJob("SELECT 1", "nightly", 1, 0, 0, 0);
        // The cron expression is passed as is and is expected verbatim in the exported schedule.
        jobs.createSchedule(job, ScheduleDescription.createCronExpression("0 0 3 * * ?"), true, null, null);
        backEnd.getServerPreferencesService().setDefaultValue("CLEANER_DAYS_TO_KEEP", "12");
        backEnd.getServerPreferencesService().setSMTPConfiguration("smtp.example.org", 25, false, false, "m", "p", "dv@example.org");

        ExportService export = backEnd.getExportService();
        StringBuilder script = new StringBuilder();
        String separator = ";;";
        export.exportHeader(script, separator, "1.0", "r1", "today");
        // The data source is chosen by its name, pg.
        export.exportDataSources(script, Arrays.asList("pg"), Collections.emptySet(), separator, false, false);
        // The view is chosen by its full name sales.v.
        export.exportVirtualSchemas(script, Arrays.asList(schemas.getVirtualSchema("sales")), Collections.emptyList(),
                Collections.emptyList(), Arrays.asList("sales.v"), separator, false);
        export.exportRolesAndUsers(script, users.getRoles(), users.getUsers(), separator);
        export.exportPermissions(script, users.getRole("reader").getPermissions(), separator);
        // Jobs are handed over with their schedules as a map, so the cron expression is exported
        // with its job.
        export.exportJobs(script, Collections.singletonMap(job, job.getSchedule()), separator, true, true);
        export.exportDefaultValues(script, Arrays.asList("CLEANER_DAYS_TO_KEEP"), separator, false);
        export.exportSMTPCOnfiguration(script, separator);
        String text = script.toString();
        // Each expected entry is a fragment of a call rather than a whole line, so the other
        // arguments and separators around it are not pinned down.
        for (String expected : new String[] { "Exported by Studio ver.1.0 (rev.r1)", "importConnection(\"name\" => 'pg'",
                "importDataSource(\"name\" => 'pg', \"translator\" => 'postgresql'", "createVirtualSchema(\"name\" => 'sales')",
                "importView(\"text\" => 'CREATE VIEW sales.v AS SELECT 1 AS id')", "addRole(\"name\" => 'reader'",
                "importUser(\"name\" => 'bob'", "\"resourceName\" => 'sales.v', \"permissions\" => 'R'",
                "CreateSQLJob(\"script\" => 'SELECT 1'", "\"cronExpression\" => '0 0 3 * * ?'",
                "setDefaultOptionValue(\"opt\" => 'CLEANER_DAYS_TO_KEEP', \"val\" => '12')", "hostname => 'smtp.example.org'" }) {
            // The fragment itself serves as the failure message, so a failed run names the missing
            // piece.
            assertTrue(text.contains(expected), expected);
        }
    }
}
