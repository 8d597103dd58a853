package com.tellenia.dv.export.job;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the schedules to export. Each job's own schedules are handed out while that job is
 * written, which also records the job as exported; chained schedules come afterwards, ordered so
 * that every job and schedule a chain refers to is declared before it.
 */
public class SchedulesManager {

	public static final String NOT_EXPORTED_CHAINED_SCHEDULES = "Chained schedules not exported, because they depend on jobs or schedules that are not exported";

	private static final String CHAINED = "CHAINED";
	/**
	 * A chain reference: optional J for a job, the uuid (or the id) and the equals sign before its
	 * condition.
	 */
	private static final Pattern CHAIN_REF = Pattern.compile(
			"(?i)(J?)([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|[0-9]+)\\s*=\\s*");

	/**
	 * One schedule row. The chain string, in the server's uuid form when read, is rewritten with
	 * the ids that the script's jobIdN and scheduleIdN variables use once the schedule is ordered.
	 */
	public static class ScheduleDefinition {
		public final Long id;
		public final Long jobId;
		public final String type;
		public final String cronExpression;
		public final Long intervl;
		public final Long startDelay;
		/**
		 * Not final because getOrderedChainedSchedules rewrites it in place.
		 */
		public String chainString;
		public final boolean enabled;
		public final String scheduleName;
		public final String uuid;
		public final String queueHandler;
		public final String timezone;
		public final String owner;

		public ScheduleDefinition(Long id, Long jobId, String type, String cronExpression, Long intervl, Long startDelay,
				String chainString, boolean enabled, String scheduleName, String uuid, String queueHandler, String timezone,
				String owner) {
			this.id = id;
			this.jobId = jobId;
			this.type = type;
			this.cronExpression = cronExpression;
			this.intervl = intervl;
			this.startDelay = startDelay;
			this.chainString = chainString;
			this.enabled = enabled;
			this.scheduleName = scheduleName;
			this.uuid = uuid;
			this.queueHandler = queueHandler;
			this.timezone = timezone;
			this.owner = owner;
		}
	}

	private final Map<String, Long> jobUuids;
	private final Map<String, Long> scheduleUuids;
	private final Map<Long, List<ScheduleDefinition>> jobSchedules = new HashMap<>();
	private final List<ScheduleDefinition> chainedSchedules = new ArrayList<>();
	/**
	 * These sets fill as jobs are written, so getOrderedChainedSchedules is only complete after
	 * every getJobSchedules call.
	 */
	private final Set<Long> exportedJobs = new HashSet<>();
	private final Set<Long> exportedSchedules = new HashSet<>();
	private final Map<String, Set<Long>> warnings = new LinkedHashMap<>();

	/**
	 * @param schedulerIds
	 *            null for all schedules, else the ids of the schedules to export
	 * @param jobUuids
	 *            job uuid to job id
	 * @param scheduleUuids
	 *            schedule uuid to schedule id
	 */
	public SchedulesManager(Connection conn, ISqlFacade sql, List<Long> schedulerIds, Map<String, Long> jobUuids,
			Map<String, Long> scheduleUuids) throws SQLException {
		this.jobUuids = jobUuids;
		this.scheduleUuids = scheduleUuids;
		ExportJDBCUtils.executeQuery(conn, sql.getSchedules(), rs -> {
			long id = rs.getLong("id");
			if (schedulerIds != null && !schedulerIds.contains(id)) {
				return;
			}
			// getLong gives 0 for SQL NULL, so intervl and startDelay are never null here.
			ScheduleDefinition schedule = new ScheduleDefinition(id, rs.getLong("jobID"), rs.getString("type"),
					rs.getString("cronExpression"), rs.getLong("intervl"), rs.getLong("startDelay"),
					rs.getString("chainString"), rs.getBoolean("enabled"), rs.getString("scheduleName"),
					rs.getString("uuid"), rs.getString("queueHandler"), rs.getString("cronTimezone"),
					rs.getString("owner"));
			if (CHAINED.equalsIgnoreCase(schedule.type)) {
				chainedSchedules.add(schedule);
			} else {
				jobSchedules.computeIfAbsent(schedule.jobId, k -> new ArrayList<>()).add(schedule);
			}
		});
	}

	/**
	 * The job's schedules other than chained ones. Called once the job is written, so the job and
	 * these schedules count as exported for the chains.
	 */
	public List<ScheduleDefinition> getJobSchedules(Long jobId) {
		// A job without schedules still counts as exported, so chains that refer to it can
		// resolve. The returned empty list is immutable.
		exportedJobs.add(jobId);
		List<ScheduleDefinition> schedules = jobSchedules.getOrDefault(jobId, Collections.emptyList());
		for (ScheduleDefinition schedule : schedules) {
			exportedSchedules.add(schedule.id);
		}
		return schedules;
	}

	/**
	 * Chained schedules of the exported jobs, each after the chained schedules its chain refers
	 * to. Those whose chain refers to a job or schedule that is not exported, or that wait for each
	 * other, are left out and reported under NOT_EXPORTED_CHAINED_SCHEDULES.
	 */
	public Collection<ScheduleDefinition> getOrderedChainedSchedules() {
		// Chained schedules of jobs that were not exported are dropped here without a warning;
		// only those left pending below are reported.
		List<ScheduleDefinition> pending = new ArrayList<>();
		for (ScheduleDefinition schedule : chainedSchedules) {
			if (exportedJobs.contains(schedule.jobId)) {
				pending.add(schedule);
			}
		}
		List<ScheduleDefinition> ordered = new ArrayList<>();
		boolean progress = true;
		// Passes repeat until one places nothing. A schedule placed earlier in a pass can unlock
		// later ones in that same pass. Schedules that wait on each other never resolve and stay
		// pending.
		while (progress) {
			progress = false;
			for (Iterator<ScheduleDefinition> it = pending.iterator(); it.hasNext();) {
				ScheduleDefinition schedule = it.next();
				String idChain = toIdChain(schedule.chainString);
				if (idChain != null) {
					// Only accepted schedules are rewritten; pending ones keep their original
					// chain string.
					schedule.chainString = idChain;
					ordered.add(schedule);
					// Marking it exported lets chains that refer to this schedule resolve in this
					// or a later pass.
					exportedSchedules.add(schedule.id);
					it.remove();
					progress = true;
				}
			}
		}
		if (!pending.isEmpty()) {
			Set<Long> ids = warnings.computeIfAbsent(NOT_EXPORTED_CHAINED_SCHEDULES, k -> new LinkedHashSet<>());
			for (ScheduleDefinition schedule : pending) {
				ids.add(schedule.id);
			}
		}
		return ordered;
	}

	/**
	 * Rewrites each reference as J&lt;job id&gt;= or &lt;schedule id&gt;=; null while a referred job or
	 * schedule is not exported (yet).
	 */
	private String toIdChain(String chainString) {
		// A null chain never resolves, so its schedule ends up in the warning.
		if (chainString == null) {
			return null;
		}
		Matcher matcher = CHAIN_REF.matcher(chainString);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			boolean job = !matcher.group(1).isEmpty();
			String ref = matcher.group(2);
			// A uuid always contains hyphens, so only plain ids take this branch and skip the map
			// lookup. A digit run beyond long range throws NumberFormatException.
			Long id = ref.chars().allMatch(Character::isDigit) ? Long.valueOf(ref)
					: (job ? jobUuids : scheduleUuids).get(ref);
			if (id == null || !(job ? exportedJobs : exportedSchedules).contains(id)) {
				return null;
			}
			// The replacement holds only J or j, digits and "=", so appendReplacement's special $
			// and \ never occur. For example, "J<uuid> = " with uuid mapped to 12 becomes "J12=".
			matcher.appendReplacement(result, matcher.group(1) + id + "=");
		}
		// Text outside the references is kept as is, so a chain with no references is accepted on
		// the first pass.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Warning text to the ids of the schedules it concerns.
	 */
	public Map<String, Set<Long>> getWarnings() {
		// The live map; it stays empty until getOrderedChainedSchedules has run.
		return warnings;
	}
}
