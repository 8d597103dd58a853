/*
 * Model object for one scheduled job as shown in the admin backend, holding its fixed settings,
 * its live run state (running, queued, ready percentage, last execution) and its schedules. The
 * protected setters change a field only when the new value differs and then call markDirty,
 * inherited from ModelObject; the public setters and enable/disable assign directly without
 * calling it. Schedules are kept in a list plus two lookup maps, by id and by name, and only
 * addSchedule and removeSchedule keep all three in step. getProperties turns the state into an
 * ordered label-to-text map, drawing on getStatus, getNextRun, getUserFriendlyDescription and the
 * joined warnings.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.IPropertiesBean;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;
import com.google.common.base.Joiner;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Job extends ModelObject implements IPropertiesBean {

	private boolean dvSyncJob;
	private DVSyncType dvSyncType;

	public static enum DVSyncType {
		CREATED, DROPPED, CHANGED, NONE
	}

	/**
	 * Any parallelRunsAllowed at or below this value is shown as "unlimited" by getProperties, so
	 * -5 also reads as unlimited.
	 */
	public final static int NO_PARALLEL_LIMIT = -1;

	protected final long jobId;
	protected final UUID uuid;
	protected final String type;
	protected int parallelRunsAllowed;
	protected int retryCounter;
	protected int retryDelay;
	protected final boolean deletable;
	protected final boolean deleteOldData;
	protected final boolean gatherNativeStats;
	protected final boolean incremental;
	protected final String newRowCheckExp;
	protected final String identityExpression;
	protected String sqlStatement;
	protected String description;
	protected int readyPercentage;
	protected boolean running;
	protected boolean queued;
	protected String lastExecution;
	protected String lastExecutionFailureReason;
	/**
	 * The list keeps insertion order for display, while the two maps give constant-time lookup by
	 * schedule id and by schedule name; the maps hold the same Schedule objects as the list.
	 */
	protected List<Schedule> schedules;
	protected Map<Long, Schedule> schedulesCache;
	protected Map<String, Schedule> scheduleNamestoSchedulesCache;

	private String jobName;
	private boolean matchDescriptorExists;

	protected int runTimeOut;
	private boolean disabled;
	private List<String> warnings;

	protected Job(IModelContainer parent, long jobId, UUID uuid, String type, int parallelRunsAllowed, String description,
			boolean deletable, boolean incremental, boolean deleteOldData, String newRowCheckExp, String identityExpression,
			boolean gatherNativeStats, int retryCounter, int retryDelay, int runTimeOut, boolean disabled, List<String> warnings) {
		super(parent);
		this.jobId = jobId;
		this.uuid = uuid;
		this.type = type;
		this.parallelRunsAllowed = parallelRunsAllowed;
		this.retryCounter = retryCounter;
		this.retryDelay = retryDelay;
		this.description = description;
		this.deletable = deletable;
		this.incremental = incremental;
		this.deleteOldData = deleteOldData;
		this.newRowCheckExp = newRowCheckExp;
		this.identityExpression = identityExpression;
		this.gatherNativeStats = gatherNativeStats;
		this.runTimeOut = runTimeOut;
		this.schedules = new NonDisposableWritableList();
		this.schedulesCache = new HashMap<Long, Schedule>();
		this.scheduleNamestoSchedulesCache = new HashMap<String, Schedule>();
		this.disabled = disabled;
		// The list is stored as passed, not copied; getWarningsCount and getWarningsMessages
		// dereference it, so it must be non-null before either is called.
		this.warnings = warnings;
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

	public String getDescription() {
		return description;
	}
	
	public String getUserFriendlyDescription() {
		if (type.equalsIgnoreCase("recopt")) {
			// show only the part after "FROM "
			int index = description.indexOf("FROM") + 5;
			return description.substring(index);
		}
		return description;
	}

	public long getId() {
		return jobId;
	}
	
	public UUID getUuid() {
		return uuid;
	}

	public String getIdentityExpression() {
		return identityExpression;
	}

	public String getLastExecution() {
		return lastExecution;
	}
	
	public String getLastExecutionFailureReason() {
		return lastExecutionFailureReason;
	}

	public String getNewRowCheckExp() {
		return newRowCheckExp;
	}

	/** @return the earliest next run of the enabled schedules, null if there is none */
	public Date getNextRun() {
		Date next = null;
		// A schedule counts only when enabled and with a non-null next run; because the test is
		// strictly after, two schedules with the same next run keep the first one seen in list
		// order.
		for (Schedule schedule : schedules)
			if (schedule.isEnabled() && schedule.getNextRun() != null && (next == null || next.after(schedule.getNextRun())))
				next = schedule.getNextRun();
		return next;
	}

	/** @return 0..100 */
	public int getReadyPrecentage() {
		return readyPercentage;
	}

	public List<Schedule> getSchedule() {
		return schedules;
	}

	public Schedule getSchedule(long scheduleId) {
		// Returns null when no schedule with this id has been added.
		return schedulesCache.get(scheduleId);
	}

	public Schedule getSchedule(String scheduleName) {
		// Returns null for an unknown name; if two schedules share a name, the map holds only the
		// one added last.
		return scheduleNamestoSchedulesCache.get(scheduleName);
	}

	public String getType() {
		return type;
	}

	public boolean isGatherNativeStats() {
		return gatherNativeStats;
	}

	public boolean isDeleteOldData() {
		return deleteOldData;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public boolean isIncremental() {
		return incremental;
	}

	/** @return true if the job is currently executing */
	public boolean isRunning() {
		return running;
	}

	/** @return true if the job is waiting to execute */
	public boolean isQueued() {
		return queued;
	}

	@Override
	public String toString() {
		// Sync jobs show their jobName instead, which stays null until setJobName is called.
		if (!dvSyncJob)
			return String.format("Job#%d type=%s", jobId, type);
		else
			return jobName;
	}

	protected void addSchedule(Schedule schedule) {
		// All three collections are updated together; adding the same schedule twice puts it in
		// the list twice while each map keeps a single entry.
		schedules.add(schedule);
		schedulesCache.put(schedule.getId(), schedule);
		scheduleNamestoSchedulesCache.put(schedule.getScheduleName(), schedule);
		markDirty();
	}

	protected boolean hasSchedule(long scheduleId) {
		return schedulesCache.containsKey(scheduleId);
	}

	protected void removeSchedule(Schedule schedule) {
		// List.remove drops only the first occurrence; the name entry is removed even if it now
		// points to a different schedule with the same name.
		schedules.remove(schedule);
		schedulesCache.remove(schedule.getId());
		scheduleNamestoSchedulesCache.remove(schedule.getScheduleName());
		markDirty();
	}

	protected void setReadyPercentage(int readyPercentage) {
		// Each protected setter returns early when the value is unchanged, so markDirty is called
		// only for real changes.
		if (this.readyPercentage == readyPercentage)
			return;
		this.readyPercentage = readyPercentage;
		markDirty();
	}

	// ***** methods for changing field values

	protected void setParallelRunsAllowed(int parallelRunsAllowed) {
		if (this.parallelRunsAllowed == parallelRunsAllowed)
			return;
		this.parallelRunsAllowed = parallelRunsAllowed;
		markDirty();
	}

	protected void setRetryCounter(int retryCounter) {
		if (this.retryCounter == retryCounter)
			return;
		this.retryCounter = retryCounter;
		markDirty();
	}

	protected void setRetryDelay(int retryDelay) {
		if (this.retryDelay == retryDelay)
			return;
		this.retryDelay = retryDelay;
		markDirty();
	}

	protected void setDescription(String description) {
		// When the current description is null the value is always assigned and marked dirty, even
		// if the new value is also null.
		if (this.description != null && this.description.equals(description))
			return;
		this.description = description;
		markDirty();
	}

	protected void setRunning(boolean running) {
		if (this.running == running)
			return;
		this.running = running;
		markDirty();
	}

	protected void setQueued(boolean queued) {
		if (this.queued == queued)
			return;
		this.queued = queued;
		markDirty();
	}

	protected void setLastExecutionFailureReason(String lastExecutionFailureReason) {
		// Equality is decided by compare, inherited from the base class, and not by equals, so the
		// same helper handles both string fields here.
		if (compare(this.lastExecutionFailureReason, lastExecutionFailureReason))
			return;
		this.lastExecutionFailureReason = lastExecutionFailureReason;
		markDirty();
	}

	protected void setLastExecution(String lastExecution) {
		if (compare(this.lastExecution, lastExecution))
			return;
		this.lastExecution = lastExecution;
		markDirty();
	}

	@Override
	public Map<String, String> getProperties() {
		// LinkedHashMap keeps insertion order, so the rows appear to the reader in exactly the
		// order of the put calls below.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Status", getStatus());
		map.put("Warnings", getWarningsMessages());
		map.put("Last execution status", lastExecution == null ? "N/A" : lastExecution);
		map.put("Last execution failure", lastExecutionFailureReason == null ? "" : lastExecutionFailureReason);
		Date nextRun = getNextRun();
		map.put("Next run", nextRun == null ? "" : DateFormatUtil.toExtendedDateTime(nextRun));
		map.put("Job ID", String.valueOf(jobId));
		map.put("Job UUID", uuid.toString());
		map.put("Type", type);
		map.put("Title", getUserFriendlyDescription());
		map.put("Disabled", Boolean.toString(disabled));
		// For example -1 gives "unlimited" and 3 gives "3".
		map.put("Parallel runs allowed", parallelRunsAllowed <= NO_PARALLEL_LIMIT ? "unlimited" : String
				.valueOf(parallelRunsAllowed));
		map.put("Retry counter", String.valueOf(retryCounter));
		map.put("Retry delay", String.valueOf(retryDelay));
		map.put("Run timeout", String.valueOf(runTimeOut));
		map.put("Deletable", deletable ? "Yes" : "No");
		return map;
	}

	public String getStatus() {
		// Running takes priority over queued, so a job flagged as both reports "Running"; neither
		// flag gives "Sleeping".
		if (running)
			return "Running";
		if (queued)
			return "Queued";
		return "Sleeping";
	}

	public boolean isDvSyncJob() {
		return dvSyncJob;
	}

	/**
	 * Unlike the protected setters above, these public setters never call markDirty.
	 */
	public void setDvSyncJob(boolean dvSyncJob) {
		this.dvSyncJob = dvSyncJob;
	}

	public DVSyncType getDvSyncType() {
		return dvSyncType;
	}

	public void setDvSyncType(DVSyncType dvSyncType) {
		this.dvSyncType = dvSyncType;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public boolean isMatchDescriptorExists() {
		return matchDescriptorExists;
	}

	public void setMatchDescriptorExists(boolean matchDescriptorExists) {
		this.matchDescriptorExists = matchDescriptorExists;
	}

	public int getRunTimeOut() {
		return runTimeOut;
	}

	public void setRunTimeOut(int runTimeOut) {
		this.runTimeOut = runTimeOut;
	}

	/**
	 * Package-private and without markDirty; the new flag shows up through disabled(), enabled()
	 * and the "Disabled" property.
	 */
	void disable() {
		this.disabled = true;
	}

	void enable() {
		this.disabled = false;
	}

	public boolean disabled() {
		return disabled;
	}

	public boolean enabled() {
		return !disabled;
	}

	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

	public int getWarningsCount() {
		return warnings.size();
	}
	
	public String getWarningsMessages() {
		// Each warning becomes one line of the returned text; an empty list gives an empty string.
		return Joiner.on("\n").join(warnings);
	}

	public String getSqlStatement() {
		return sqlStatement;
	}

	public void setSqlStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}
	
}
