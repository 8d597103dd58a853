/*
 * Job subtype that adds no behaviour of its own: its constructor hands every argument unchanged to
 * Job, so it differs from Job only in its runtime type.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;

import java.util.List;
import java.util.UUID;

public class CleanUpJob extends Job {

	/**
	 * Protected, so instances are created only from within this package or by subclasses.
	 */
	protected CleanUpJob(IModelContainer container, long jobId, UUID scheduleId, String type, int parallelRunsAllowed,
			String description, boolean deletable, boolean incremental, boolean deleteOldData, String newRowCheckExp,
			String identityExpression, boolean gatherNativeStats, int retryCounter, int retryDelay, int runTimeOut,
			boolean disabled, List<String> warnings) {
		super(container, jobId, scheduleId, type, parallelRunsAllowed, description, deletable, incremental, deleteOldData,
				newRowCheckExp, identityExpression, gatherNativeStats, retryCounter, retryDelay, runTimeOut, disabled,
				warnings);
	}

}
