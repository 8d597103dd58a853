package com.tellenia.dv.export.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenia.dv.export.jdbc.DefaultSqlFacade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Runs SchedulesManager against a named H2 in-memory database holding a SYSADMIN.Schedules table.
 */
class SchedulesManagerTest {

	/**
	 * The maps given to the manager turn these UUIDs into the ids 1, 2, 10 and 11.
	 */
	private static final String JOB1 = "00000000-0000-0000-0000-000000000001";
	private static final String JOB2 = "00000000-0000-0000-0000-000000000002";
	private static final String S10 = "00000000-0000-0000-0000-000000000010";
	private static final String S11 = "00000000-0000-0000-0000-000000000011";

	private static void createSchedules(Statement st) throws Exception {
		st.execute("CREATE SCHEMA SYSADMIN");
		st.execute("CREATE TABLE SYSADMIN.Schedules(chainString VARCHAR(500), cronExpression VARCHAR(50), enabled BOOLEAN, id BIGINT, "
				+ "intervl BIGINT, jobID BIGINT, nextFireTime TIMESTAMP, startDelay BIGINT, type VARCHAR(20), scheduleName VARCHAR(50), "
				+ "queueHandler VARCHAR(50), uuid VARCHAR(36), cronTimezone VARCHAR(50), \"owner\" VARCHAR(50))");
	}

	@Test
	void ordersChainedSchedulesAndWritesThemWithIds() throws Exception {
		// Each test uses its own database name, so one test's tables never reach another.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:schedules"); Statement st = conn.createStatement()) {
			createSchedules(st);
			// 12 waits for 11, which waits for job 1 and its interval schedule 10; 13 waits for job 2,
			// which is not exported.
			st.execute("INSERT INTO SYSADMIN.Schedules(chainString, enabled, id, intervl, jobID, startDelay, type, uuid) VALUES "
					+ "(NULL, true, 10, 60, 1, 0, 'interval', '" + S10 + "'), "
					+ "('" + S11 + "=SUCCESS', false, 12, 0, 1, 0, 'chained', 'u12'), "
					+ "('atomic J" + JOB1 + "=SUCCESS & (" + S10 + "=FAILURE | " + S10 + "=UNCONDITIONAL)', true, 11, 0, 1, 0, 'chained', '" + S11 + "'), "
					+ "('J" + JOB2 + "=SUCCESS', true, 13, 0, 1, 0, 'chained', 'u13')");
			// Null chosen ids take every schedule; the two maps resolve the UUIDs found in chain
			// strings.
			SchedulesManager manager = new SchedulesManager(conn, new DefaultSqlFacade(), null,
					Map.of(JOB1, 1L, JOB2, 2L), Map.of(S10, 10L, S11, 11L));

			// Only the interval schedule is listed for job 1; chained schedules come from
			// getOrderedChainedSchedules.
			assertEquals(List.of(10L), manager.getJobSchedules(1L).stream().map(s -> s.id).collect(Collectors.toList()));
			List<SchedulesManager.ScheduleDefinition> chained = List.copyOf(manager.getOrderedChainedSchedules());
			// 11 comes before 12 even though 12 was inserted first, because 12's chain refers to
			// 11.
			assertEquals(List.of(11L, 12L), chained.stream().map(s -> s.id).collect(Collectors.toList()));
			// "J" + JOB1 becomes J1 and S10 becomes 10.
			assertEquals("atomic J1=SUCCESS & (10=FAILURE | 10=UNCONDITIONAL)", chained.get(0).chainString);
			// Schedule 13 is only reported as a warning and left out of the chained list.
			assertEquals(Map.of(SchedulesManager.NOT_EXPORTED_CHAINED_SCHEDULES, Set.of(13L)), manager.getWarnings());

			StringBuilder sb = new StringBuilder();
			SchedulesManager.ScheduleDefinition s = chained.get(1);
			new JobWriter(sb, ";").printSchedule(s.id, s.jobId, s.type, s.cronExpression, s.intervl, s.startDelay, s.chainString,
					s.enabled, s.scheduleName, s.uuid, s.queueHandler, s.timezone, s.owner);
			// Schedule 11 is referenced through the scheduleId11 variable. The chain opens with an
			// empty literal because it starts with a reference.
			assertEquals("DECLARE BIGINTEGER scheduleId12 ;\r\n"
					+ "scheduleId12 = EXEC SYSADMIN.CreateSchedule(\"jobId\" => jobId1, \"type\" => 'chained', \"intervl\" => 0, \"startDelay\" => 0,"
					+ " \"cronExpression\" => NULL, \"chainString\" => '' || scheduleId11 || '=SUCCESS', \"enabled\" => false, \"scheduleName\" => NULL,"
					+ " \"uuid\" => 'u12', \"queueHandler\" => NULL, \"timezone\" => NULL, \"owner\" => NULL) OPTION $NOFAIL ;\r\n", sb.toString());
		}
	}

	@Test
	void exportsOnlyChosenSchedules() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:chosen"); Statement st = conn.createStatement()) {
			createSchedules(st);
			st.execute("INSERT INTO SYSADMIN.Schedules(id, jobID, type) VALUES (10, 1, 'cron'), (11, 1, 'once')");

			// Only id 11 is chosen, so schedule 10 is dropped; a job with no schedules gives an
			// empty list.
			SchedulesManager manager = new SchedulesManager(conn, new DefaultSqlFacade(), List.of(11L), Map.of(), Map.of());

			assertEquals(List.of(11L), manager.getJobSchedules(1L).stream().map(s -> s.id).collect(Collectors.toList()));
			assertEquals(0, manager.getJobSchedules(2L).size());
		}
	}
}
