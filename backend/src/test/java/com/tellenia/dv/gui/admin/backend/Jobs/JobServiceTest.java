/*
 * Drives the job service against a running server. SQL jobs are created, run and looked up in the
 * run history through JobRunFilter; schedules and jobs are switched off and on; and statistics
 * jobs are checked by the counts they leave on tables. Several steps call refresh so that the
 * model picks up what the preceding calls changed before it is read back.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Queries.JobRun;
import com.tellenia.dv.gui.admin.backend.Queries.JobRunFilter;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The job model tells its listeners on the display thread, so these tests need a display.
 */
class JobServiceTest extends ServerTestSupport {

    @Test
    void sqlJobCreateRunAndHistory() throws Exception {
        JobService service = backEnd.getJobService();
        // The description "one" given at creation is read back from the job.
        Job job = service.createSQLJob("SELECT 1", "one", 1, 0, 0, 0);
        assertTrue(service.getJobs().contains(job));
        assertEquals("one", job.getDescription());

        service.runJob(job);
        // The filter narrows the history to this job, to a duration between 0 and 60_000, and to
        // runs with no warnings; the order clause is passed as text.
        JobRunFilter filter = new JobRunFilter();
        filter.setJobId(job.getId());
        filter.setDuration(0, 60_000);
        filter.setWarnings(0, 0);
        filter.setOrder("order by warningCount DESC");
        List<JobRun> runs = backEnd.getQueryService().getJobRun(filter).getNextPage();
        // One run, since the job has run once.
        assertEquals(1, runs.size());
        assertEquals(job.getId(), runs.get(0).getJobId());

        // The cut-off lies a minute ahead, so the run just made is older than it and is cleared.
        service.clearJobLogs(new java.util.Date(System.currentTimeMillis() + 60_000));
        assertTrue(backEnd.getQueryService().getJobRun(filter).getNextPage().isEmpty());
    }

    @Test
    void aWarningCountOutsideTheRangeKeepsTheOtherCriteria() throws Exception {
        JobService service = backEnd.getJobService();
        Job job = service.createSQLJob("SELECT 3", "three", 1, 0, 0, 0);
        service.runJob(job);
        // A second job's run is here so that the job id criterion can be seen to still exclude it.
        service.runJob(service.createSQLJob("SELECT 4", "four", 1, 0, 0, 0));
        JobRunFilter filter = new JobRunFilter();
        filter.setJobId(job.getId());
        filter.setWarnings(1, Integer.MAX_VALUE);
        // A warning count of 0 lies outside the range 1 to Integer.MAX_VALUE; the test expects the
        // job id criterion still to apply, so only job "three" comes back.
        filter.setWarningCount(0);
        List<JobRun> runs = backEnd.getQueryService().getJobRun(filter).getNextPage();
        assertEquals(1, runs.size());
        assertEquals(job.getId(), runs.get(0).getJobId());
    }

    @Test
    void scheduleCreateDisableEnableDelete() throws Exception {
        JobService service = backEnd.getJobService();
        Job job = service.createSQLJob("SELECT 2", "two", 1, 0, 0, 0);
        service.createSchedule(job, ScheduleDescription.createIntervalExpression(60, 5), true, null, null);
        Schedule schedule = job.getSchedule().get(0);
        // 60 is the interval and 5 the delay, as the text shows.
        assertEquals("Run every 60 minutes, with 5 minutes delay", schedule.getDescription().toString());

        service.enableSchedule(schedule, false);
        assertTrue(service.refreshSchedule(schedule).isDisabled());
        service.enableSchedule(schedule, true);
        assertTrue(service.refreshSchedule(schedule).isEnabled());

        service.disableJob(job);
        assertTrue(service.refreshJob(job).disabled());
        service.enableJob(job);
        assertTrue(service.refreshJob(job).enabled());

        service.deleteSchedule(schedule);
        // Deleting the schedule empties the job's own schedule list without a refresh.
        assertTrue(job.getSchedule().isEmpty());
        service.deleteJob(job);
        service.refresh();
        // Compared by id, since the refreshed list is searched rather than checked for the same
        // object.
        assertFalse(service.getJobs().stream().anyMatch(j -> j.getId() == job.getId()));
    }

    @Test
    void statisticsJobGathersOnTheTablesNotExcluded() throws Exception {
        JobService service = backEnd.getJobService();
        addPostgres("src");
        // stat_a gets three rows with w as NULL, 5, 5; skip_b matches the exclusion pattern given
        // below.
        service.runJob(service.createSQLJob("CREATE TABLE \"src\".\"stat_a\"(v INT, w INT); INSERT INTO \"src\".\"stat_a\" VALUES (1, NULL), (2, 5), (2, 5);"
                + " CREATE TABLE \"src\".\"skip_b\"(v INT); INSERT INTO \"src\".\"skip_b\" VALUES (1)", "tables", 1, 0, 0, 0));

        // as GatherStatsWizard.createStatisticsJob makes the job, then runs it
        Long id = backEnd.getDatasourceService().createGatherStatisticsJob("src", true, true, false, "skip_.*", false);
        service.refresh();
        // The job is read back to check that the schema, the exclusion pattern and the column
        // statistics flag were stored.
        StatisticJob job = (StatisticJob) service.getJob(id);
        assertEquals("src", job.getSchema());
        assertEquals("skip_.*", job.getExcludedTables());
        assertTrue(job.isColumnStats());
        service.runJob(job);

        SchemaService schemas = backEnd.getSchemaService();
        Table a = schemas.getTable("src", "stat_a", Table.Type.TABLE);
        assertEquals(3, a.getCardinality());
        Column w = schemas.getTableColumns(a).stream().filter(c -> c.getName().equals("w")).findFirst().get();
        // Of w's values NULL, 5, 5, there is one distinct value and one null.
        assertEquals(1, w.getDistinctCount());
        assertEquals(1, w.getNullCount());
        // The excluded table keeps a cardinality of -1, as t10 does in the next test.
        assertEquals(-1, schemas.getTable("src", "skip_b", Table.Type.TABLE).getCardinality());
        JobRunFilter filter = new JobRunFilter();
        filter.setJobId(id);
        List<JobRun> runs = backEnd.getQueryService().getJobRun(filter).getNextPage();
        assertEquals(1, runs.size());
        assertEquals("SUCCESS", runs.get(0).getStatus());
    }

    @Test
    void statisticsOfChosenTablesLeaveTablesNamedAfterThem() throws Exception {
        JobService service = backEnd.getJobService();
        addPostgres("pick");
        service.runJob(service.createSQLJob("CREATE TABLE \"pick\".\"t1\"(v INT); INSERT INTO \"pick\".\"t1\" VALUES (1);"
                + " CREATE TABLE \"pick\".\"t10\"(v INT); INSERT INTO \"pick\".\"t10\" VALUES (1);"
                + " CREATE TABLE \"pick\".\"t2\"(v INT); INSERT INTO \"pick\".\"t2\" VALUES (1)", "tables", 1, 0, 0, 0));

        SchemaService schemas = backEnd.getSchemaService();
        Table t1 = schemas.getTable("pick", "t1", Table.Type.TABLE);
        Table t2 = schemas.getTable("pick", "t2", Table.Type.TABLE);
        Long id = backEnd.getDatasourceService().createGatherStatisticsJob(Arrays.asList(t1, t2), false);
        service.refresh();
        service.runJob(service.getJob(id));
        assertEquals(1, schemas.getTable("pick", "t1", Table.Type.TABLE).getCardinality());
        // Choosing t1 leaves t10 at -1, even though its name begins with "t1".
        assertEquals(-1, schemas.getTable("pick", "t10", Table.Type.TABLE).getCardinality());
    }
}
