package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

/**
 * Carries a job's settings as fixed values: the constructor sets every field, and there are no
 * setters. The enabled flag is read through enabled() rather than a bean-style isEnabled, so
 * bean-property tools looking for isEnabled will not find it.
 */
public class JobModel {
	private ReplicationModel replicationModel;
	private int parallelRunsAllowed;
	private int retryCounter;
	private int retryDelay;
	private int runTimeOut;
	private boolean enabled;

	public JobModel(ReplicationModel replicationModel, int parallelRunsAllowed, int retryCounter, int retryDelay,
            int runTimeOut, boolean enabled) {
		this.replicationModel = replicationModel;
		this.parallelRunsAllowed = parallelRunsAllowed;
		this.retryCounter = retryCounter;
		this.retryDelay = retryDelay;
		this.runTimeOut = runTimeOut;
		this.enabled = enabled;
	}

	public ReplicationModel getReplicationModel() {
		return replicationModel;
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

	public int getRunTimeOut() {
		return runTimeOut;
	}

	public boolean enabled() {
		return enabled;
	}
}
