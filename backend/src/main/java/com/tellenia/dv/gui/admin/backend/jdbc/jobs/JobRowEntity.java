/*
 * Holds one job's settings together with its latest run state, including the running and queued
 * flags, the last status and failure reason, and the warnings. There are no setters, so every
 * field is fixed in the constructor and only read through the getters. A changed job therefore
 * means building a new instance.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import java.util.List;
import java.util.UUID;

public class JobRowEntity {

	private long jobId;
	private UUID uuid;
	/**
	 * Plain value with no check against other fields; a job read from a row with a NULL key would
	 * carry 0 here.
	 */
	private long optimizationId;
	private String type;
	private String description;
	private int parallelRunsAllowed;
	private int retryCounter;
	private int retryDelay;
	private boolean deletable;
	private boolean incremental;
	private boolean deleteOldData;
	private String newRowCheckExp;
	private String identityExpression;
	private boolean gatherNativeStats;
	private String sqlScript;
	/**
	 * These run-state values are a snapshot: nothing in this class refreshes them after
	 * construction, so they can go stale while the job keeps running.
	 */
	private boolean running;
	private boolean queued;
	private String lastExecutionStatus;
	private String lastExecutionFailureReason;
	private String jobName;
	private int runTimeOut;
	private boolean disabled;
	/**
	 * Stored as the caller's reference, with no copy and no null check, so it may be null.
	 */
	private List<String> warnings;

	/**
	 * Parameter order differs from JobRowProcessor's abstract processRow, which puts
	 * parallelRunsAllowed before description and moves retryCounter and retryDelay near the end.
	 * Code bridging the two must match arguments by name, not by position, or same-typed values
	 * such as the int counters will silently swap.
	 */
	public JobRowEntity(long jobId, UUID uuid, long optimizationId, String type, String description, int parallelRunsAllowed,
						int retryCounter, int retryDelay, boolean deletable, boolean incremental, boolean deleteOldData, String newRowCheckExp,
						String identityExpression, boolean gatherNativeStats, String sqlScript, boolean running, boolean queued, String lastExecutionStatus, String lastExecutionFailureReason,
						String jobName, int runTimeOut, boolean disabled, List<String> warnings) {
		super();
		this.jobId = jobId;
		this.uuid = uuid;
		this.optimizationId = optimizationId;
		this.type = type;
		this.description = description;
		this.parallelRunsAllowed = parallelRunsAllowed;
		this.retryCounter = retryCounter;
		this.retryDelay = retryDelay;
		this.deletable = deletable;
		this.incremental = incremental;
		this.deleteOldData = deleteOldData;
		this.newRowCheckExp = newRowCheckExp;
		this.identityExpression = identityExpression;
		this.gatherNativeStats = gatherNativeStats;
		this.sqlScript = sqlScript;
		this.running = running;
		this.queued = queued;
		this.lastExecutionStatus = lastExecutionStatus;
		this.lastExecutionFailureReason = lastExecutionFailureReason;
		this.jobName = jobName;
		this.runTimeOut = runTimeOut;
		this.disabled = disabled;
		this.warnings = warnings;
	}

	public long getJobId() {
		return jobId;
	}

	public UUID getUuid() {
		return uuid;
	}

	public long getOptimizationId() {
		return optimizationId;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public int getParallelRunsAllowed() {
		return parallelRunsAllowed;
	}

	public int getRetryCounter() {
		return retryCounter;
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public boolean isIncremental() {
		return incremental;
	}

	public boolean isDeleteOldData() {
		return deleteOldData;
	}

	public String getNewRowCheckExp() {
		return newRowCheckExp;
	}

	public String getIdentityExpression() {
		return identityExpression;
	}

	public boolean isGatherNativeStats() {
		return gatherNativeStats;
	}

	public String getSqlScript() {
		return sqlScript;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isQueued() {
		return queued;
	}

	public String getLastExecutionStatus() {
		return lastExecutionStatus;
	}

	public String getLastExecutionFailureReason() {
		return lastExecutionFailureReason;
	}

	public String getJobName() {
		return jobName;
	}

	public int getRunTimeOut() {
		return runTimeOut;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Returns the stored list itself, so any caller that modifies it also changes this entity for
	 * every other holder.
	 */
	public List<String> getWarnings() {
		return warnings;
	}

}
