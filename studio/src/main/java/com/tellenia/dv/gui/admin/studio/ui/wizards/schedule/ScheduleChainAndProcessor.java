/*
 * Collects the schedules and jobs that a chain condition tree refers to, each paired with the
 * condition attached to its reference. The public method walks the same tree twice through the
 * recursive collector. The first pass gathers schedule references and the second gathers job
 * references, and each UUID is resolved through the job service. The result lists resolved
 * schedules first and then resolved jobs, each group in the order its references appear in the
 * tree.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.core.scheduler.cond.ChainAnd;
import com.tellenia.dv.core.scheduler.cond.ChainBrackets;
import com.tellenia.dv.core.scheduler.cond.ChainItem;
import com.tellenia.dv.core.scheduler.cond.ChainOr;
import com.tellenia.dv.core.scheduler.cond.ChainRef;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription.ChainCondition;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class ScheduleChainAndProcessor {

	public static Map<ModelObject, ChainCondition> getAllDependentJobsAndSchedules(JobService jobService, ChainItem root)
			throws UnsupportedOperationException {
		// Keyed by UUID, so a UUID referenced twice keeps its first position but ends up with the
		// condition of its last occurrence.
		Map<UUID, ChainCondition> map = new LinkedHashMap<>();
		Map<ModelObject, ChainCondition> result = new LinkedHashMap<>();
		collect(root, map, false);
		for (Entry<UUID, ChainCondition> entry : map.entrySet()) {
			// References whose UUID the service cannot resolve to a schedule are dropped without
			// error.
			Schedule schedule = jobService.findSchedule(entry.getKey());
			if (schedule != null) {
				result.put(schedule, entry.getValue());
			}
		}
		// A fresh map is needed so the job pass does not resolve the schedule UUIDs already
		// handled as jobs.
		map = new LinkedHashMap<>();
		collect(root, map, true);
		for (Entry<UUID, ChainCondition> entry : map.entrySet()) {
			Job job = jobService.getJob(entry.getKey());
			if (job != null) {
				result.put(job, entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Depth-first walk in child order; getJobs picks whether job references or schedule references
	 * are recorded, and the other kind is skipped.
	 */
	private static void collect(ChainItem root, Map<UUID, ChainCondition> map, boolean getJobs)
			throws UnsupportedOperationException {
		if (root instanceof ChainRef) {
			if (getJobs) {
				if (((ChainRef) root).isJobChainRef()) {
					map.put(((ChainRef) root).getJobUuid(), ((ChainRef) root).getCondition());
				}
			} else {
				if (!((ChainRef) root).isJobChainRef()) {
					map.put(((ChainRef) root).getScheduleUuid(), ((ChainRef) root).getCondition());
				}
			}
		} else if (root instanceof ChainAnd) {
			for (ChainItem item : ((ChainAnd) root).getChildren()) {
				collect(item, map, getJobs);
			}
		} else if (root instanceof ChainOr) {
			for (ChainItem item : ((ChainOr) root).getChildren()) {
				collect(item, map, getJobs);
			}
		} else if (root instanceof ChainBrackets) {
			collect(((ChainBrackets) root).getChild(), map, getJobs);
		} else {
			// Any node type other than the four handled aborts the whole collection; a null node
			// also reaches this branch and fails on getClass with a NullPointerException.
			throw new UnsupportedOperationException("This type of depndency model is not supported; "
					+ root.getClass().getSimpleName());
		}
	}
}
