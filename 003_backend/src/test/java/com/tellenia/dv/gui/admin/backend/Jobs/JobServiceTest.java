package com.tellenia.dv.gui.admin.backend.Jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.ServerTestSupport;
import com.tellenia.dv.gui.admin.backend.Queries.JobRun;
import com.tellenia.dv.gui.admin.backend.Queries.JobRunFilter;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The job model tells its listeners on the display thread, so these tests need a display.
 */
class JobServiceTest extends ServerTestSupport {

    @Test
    void sqlJobCreateRunAndHistory() throws Exception {
        JobService service = backEnd.getJobService();
        Job job = service.createSQLJob("SELECT 1", "one", 1, 0, 0, 0);
        assertTrue(service.getJobs().contains(job));
        assertEquals("one", job.getDescription());

        service.runJob(job);
        JobRunFilter filter = new JobRunFilter();
        filter.setJobId(job.getId());
        filter.setDuration(0, 60_000);
        filter.setWarnings(0, 0);
        filter.setOrder("order by warningCount DESC");
        List<JobRun> runs = backEnd.getQueryService().getJobRun(filter).getNextPage();
        assertEquals(1, runs.size());
        assertEquals(job.getId(), runs.get(0).getJobId());

        service.clearJobLogs(new java.util.Date(System.currentTimeMillis() + 60_000));
        assertTrue(backEnd.getQueryService().getJobRun(filter).getNextPage().isEmpty());
    }

    @Test
    void scheduleCreateDisableEnableDelete() throws Exception {
        JobService service = backEnd.getJobService();
        Job job = service.createSQLJob("SELECT 2", "two", 1, 0, 0, 0);
        service.createSchedule(job, ScheduleDescription.createIntervalExpression(60, 5), true, null, null);
        Schedule schedule = job.getSchedule().get(0);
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
        assertTrue(job.getSchedule().isEmpty());
        service.deleteJob(job);
        service.refresh();
        assertFalse(service.getJobs().stream().anyMatch(j -> j.getId() == job.getId()));
    }
}
