/*
 * Job subtype whose only addition is a static helper that encodes copy-over parameters as one
 * string; the constructor passes every argument straight to Job.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CopyOverSourceTableJob extends Job {

	protected CopyOverSourceTableJob(IModelContainer container, long jobId, UUID scheduleId, String type,
			int parallelRunsAllowed, String description, boolean deletable, boolean incremental, boolean deleteOldData,
			String newRowCheckExp, String identityExpression, boolean gatherNativeStats, int retryCounter, int retryDelay,
			int runTimeOut, boolean disabled, List<String> warnings) {
		super(container, jobId, scheduleId, type, parallelRunsAllowed, description, deletable, incremental, deleteOldData,
				newRowCheckExp, identityExpression, gatherNativeStats, retryCounter, retryDelay, runTimeOut, disabled,
				warnings);
	}

	public static String buildCopyOverJobParamString(String sourceTable, String targetTable, String cleanupMethod,
			String description, boolean refreshTarget) {
		// LinkedHashMap keeps insertion order, so the output always lists sourceTable,
		// targetTable, cleanupMethod, description, refreshTarget in that order.
		Map<String, String> descriptionWithParams = new LinkedHashMap<String, String>();
		descriptionWithParams.put("sourceTable", sourceTable);
		descriptionWithParams.put("targetTable", targetTable);
		descriptionWithParams.put("cleanupMethod", cleanupMethod);
		descriptionWithParams.put("description", description);
		descriptionWithParams.put("refreshTarget", String.valueOf(refreshTarget));
		// Values go in as they are, with no escaping, and a null value appears as "null". For
		// ("a", "b", "drop", "d", true) the result is
		// "sourceTable=a,targetTable=b,cleanupMethod=drop,description=d,refreshTarget=true".
		return descriptionWithParams.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining(","));
	}

}
