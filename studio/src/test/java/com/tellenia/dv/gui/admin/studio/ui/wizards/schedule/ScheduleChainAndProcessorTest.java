/*
 * Checks ScheduleChainAndProcessor.getAllDependentJobsAndSchedules, which maps each job or
 * schedule a parsed chain refers to onto its ChainCondition. createJobs makes two SQL jobs and an
 * interval schedule on the first, then connects again and reloads the jobs. The static fields hold
 * the reloaded objects the tests compare against. The tests check the order of the result, the
 * skipping of an unknown UUID and that a repeated reference keeps its last condition.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenia.dv.core.scheduler.cond.ChainItem;
import com.tellenia.dv.gui.admin.backend.BackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription.ChainCondition;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventHandler;

/**
 * The schedule wizard reads a chained schedule's condition back into the jobs and schedules it
 * waits for. The jobs live on the server stand-in, reached as the studio reaches it.
 */
class ScheduleChainAndProcessorTest {

	/**
	 * Shared by both tests. It is connected twice in createJobs and disconnected once after all
	 * tests.
	 */
	private static BackEnd backEnd = new BackEnd();
	private static JobService jobs;
	private static Schedule firstSchedule;
	private static Job secondJob;

	/** The model lists need a data-binding realm, which the studio's UI thread has. */
	private static class TestRealm extends Realm {
		@Override
		public boolean isCurrent() {
			return true;
		}

		static void install() {
			// Installs only when no default realm exists, so a realm already set is kept.
			if (getDefault() == null) {
				setDefault(new TestRealm());
			}
		}
	}

	private static void connect() throws Exception {
		backEnd.connect("localhost", 31000, false, "admin", "admin", "test_chain", "test server", null);
	}

	/**
	 * Two jobs, the first with a schedule, read back as a newly connected studio reads them.
	 */
	@BeforeAll
	static void createJobs() throws Exception {
		TestRealm.install();
		// Sends and posts report success and subscriptions report failure, so the back end can
		// raise events while connecting without any handler running.
		backEnd.setEventBroker(new IEventBroker() {
			public boolean send(String topic, Object data) {
				return true;
			}

			public boolean post(String topic, Object data) {
				return true;
			}

			public boolean subscribe(String topic, EventHandler handler) {
				return false;
			}

			public boolean subscribe(String topic, String filter, EventHandler handler, boolean headless) {
				return false;
			}

			public boolean unsubscribe(EventHandler handler) {
				return false;
			}
		});
		connect();
		JobService writer = backEnd.getJobService();
		UUID first = writer.createSQLJob("SELECT 1", "first", 1, 0, 0, 0).getUuid();
		UUID second = writer.createSQLJob("SELECT 2", "second", 1, 0, 0, 0).getUuid();
		// The schedule is attached through the job's numeric id, which is looked up from the job's
		// UUID.
		writer.createSchedule(writer.getJob(first).getId(), ScheduleDescription.createIntervalExpression(60, 0), true, null, null);
		connect();
		jobs = backEnd.getJobService();
		// getJobs is called on the service of the second connection before the lookups, so
		// firstSchedule and secondJob are the objects that service holds.
		jobs.getJobs();
		firstSchedule = jobs.getJob(first).getSchedule().get(0);
		secondJob = jobs.getJob(second);
	}

	@AfterAll
	static void disconnect() {
		backEnd.disconnect();
	}

	@Test
	void chainGivesItsSchedulesThenItsJobs() {
		// Job references carry a J prefix and the schedule reference does not. & and | combine the
		// terms, and the parentheses group the last two. The third term names a random UUID that
		// matches no job.
		ChainItem chain = ChainItem.parseChainString("J" + secondJob.getUuid() + "=SUCCESS & (" + firstSchedule.getUuid()
				+ "=FAILURE | J" + UUID.randomUUID() + "=UNCONDITIONAL)");

		Map<ModelObject, ChainCondition> found = ScheduleChainAndProcessor.getAllDependentJobsAndSchedules(jobs, chain);

		// a job the server does not know is left out
		assertEquals(List.of(firstSchedule, secondJob), new ArrayList<>(found.keySet()));
		// The schedule comes first although it appears later in the string, and each key keeps the
		// condition written beside it.
		assertEquals(List.of(ChainCondition.FAILURE, ChainCondition.SUCCESS), new ArrayList<>(found.values()));
	}

	@Test
	void aReferenceGivenTwiceTakesItsLastCondition() {
		ChainItem chain = ChainItem.parseChainString(
				"J" + secondJob.getUuid() + "=SUCCESS | J" + secondJob.getUuid() + "=FAILURE");

		// Map.of equality ignores order, so the check covers only the single key and its final
		// FAILURE condition.
		assertEquals(Map.of(secondJob, ChainCondition.FAILURE),
				ScheduleChainAndProcessor.getAllDependentJobsAndSchedules(jobs, chain));
	}
}
