/*
 * Captures one schedule row as an immutable value object, read entirely in the constructor from
 * the row rs points at. The raw chain string is kept alongside its parsed ChainItem. The parsed
 * chain, type, interval, start delay and cron expression go into a ScheduleDescription built once
 * at construction. The sync type is only stored for callers.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.core.scheduler.cond.ChainItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class DvSyncScheduleInfo {

	private final long scheduleId;
	private final UUID scheduleUuid;
	private final String type;
	private final long interval;
	private final long startDelay;
	private final String cronExpression;
	private final boolean enabled;
	private final Timestamp nextFireTime;
	/**
	 * Raw chain text, kept unparsed; chain holds the parsed form.
	 */
	private final String chainString;
	private final int performedRetries;
	private final String jobName;
	private final String scheduleName;
	private final ChainItem chain;
	private final ScheduleDescription scheduleDescription;
	private final Job.DVSyncType dvSyncType;


	/**
	 * Reads a schedule from the current row of <i>rs</i>; id, uuid, next fire time
	 * and performed retries get fixed defaults.
	 */
    public DvSyncScheduleInfo(ResultSet rs, Job.DVSyncType dvSyncType) throws SQLException {
    	scheduleId =  -1;
    	scheduleUuid = null;
    	type =  rs.getString("type");
    	// getLong reads a SQL NULL as 0, so a missing interval or start delay becomes 0.
    	interval = rs.getLong("interval");
    	startDelay = rs.getLong("start_delay");
    	cronExpression = rs.getString("cron_expression");
    	enabled = rs.getBoolean("enabled");
    	nextFireTime = null;
    	chainString = rs.getString("chain_string");
    	performedRetries = 0;
    	jobName = rs.getString("job_name");
    	scheduleName = rs.getString("schedule_name");
    	// Parsing runs only when a chain string is present; without one the chain stays null and
    	// ScheduleDescription receives null.
    	if (chainString != null) {
        	chain = ChainItem.parseChainString(chainString);
        } else {
        	chain = null;
        }
        // Built after chain is assigned, so the description sees the parsed chain.
        scheduleDescription  = new ScheduleDescription(type, interval, startDelay, cronExpression, chain);
        this.dvSyncType = dvSyncType;
    }
    
	public long getScheduleId() {
		return scheduleId;
	}

	public String getType() {
		return type;
	}

	public long getInterval() {
		return interval;
	}

	public long getStartDelay() {
		return startDelay;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Timestamp getNextFireTime() {
		return nextFireTime;
	}

	public String getChainString() {
		return chainString;
	}

	public int getPerformedRetries() {
		return performedRetries;
	}

	public String getJobName() {
		return jobName;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public ChainItem getChain() {
		return chain;
	}

	public ScheduleDescription getScheduleDescription() {
		return scheduleDescription;
	}

	public Job.DVSyncType getDvSyncType() {
		return dvSyncType;
	}
	
	public UUID getScheduleUuid() {
		return scheduleUuid;
	}
}
