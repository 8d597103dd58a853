/*
 * Represents one schedule of a job: its description, enabled flag, next fire time, retry count,
 * queue handler and cron time zone, registered in the job's container with the job as parent. The
 * protected setters for description, next run and enabled return early on an unchanged value and
 * otherwise call markDirty, so only real changes flag the object; the public setters assign
 * without marking it dirty. The second constructor flags the schedule as a DV sync schedule, which
 * switches toString to the schedule name. getProperties builds an ordered label-to-text map for
 * display.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.IPropertiesBean;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Schedule extends ModelObject implements IPropertiesBean {
    private long id;
    private UUID uuid;
    private Job job;
    private boolean enabled;
    private ScheduleDescription scheduleDescription;
    private Date nextFireTime;
    private int performedRetries;
    private boolean dvSyncSchedule;
    private Job.DVSyncType dvSyncType;
    private String scheduleName;
    private String queueHandler;
    private String cronTimeZone;

    protected Schedule(long id,UUID uuid, Job job, ScheduleDescription scheduleDescription, boolean enabled, Date nextFireDate, int recoveryRetries,String scheduleName, String queueHandler, String cronTimeZone) {
        // The job must be non-null because its container is read before any field is set.
        super(job.getContainer());
        setParent(job);
        this.id = id;
        this.uuid = uuid;
        this.job = job;
        this.scheduleDescription = scheduleDescription;
        this.enabled = enabled;
        this.nextFireTime = nextFireDate;
        this.performedRetries = recoveryRetries;
        this.scheduleName = scheduleName;
        this.queueHandler = queueHandler;
        this.cronTimeZone = cronTimeZone;
    }

    protected Schedule(Job.DVSyncType dvSyncType, long id,UUID uuid, Job job, ScheduleDescription scheduleDescription, boolean enabled, Date nextFireDate, int recoveryRetries,String scheduleName, String queueHandler, String cronTimeZone) {
    	// Delegates all common fields, then records the sync type and sets dvSyncSchedule, which
    	// otherwise starts false.
    	this(id, uuid, job, scheduleDescription, enabled, nextFireDate, recoveryRetries,scheduleName, queueHandler, cronTimeZone);
        this.dvSyncType = dvSyncType;
        this.dvSyncSchedule = true;
    }

    public ScheduleDescription getDescription() {
        return scheduleDescription;
    }

    public Date getNextRun() {
        // A disabled schedule reports no next run, but nextFireTime is kept, so re-enabling it
        // shows the stored time again.
        return enabled ? nextFireTime : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public long getId() {
        return id;
    }

    public Job getJob() {
        return job;
    }

    protected void setDescription(ScheduleDescription scheduleDescription) {
        // If the current description is null, the check is skipped and the object is marked dirty
        // even when the new value is also null.
        if (this.scheduleDescription != null && this.scheduleDescription.equals(scheduleDescription)) {
            return;
        }
        
        this.scheduleDescription = scheduleDescription;

        markDirty();
    }

    protected void setNextRun(Date nextDate) {
        // Returns early when the inherited compare reports the two dates as matching, so markDirty
        // runs only on a change.
        if (compare(this.nextFireTime, nextDate)) {
            return;
        }

        this.nextFireTime = nextDate;

        markDirty();
    }

    protected void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;

        markDirty();
    }

    public Map<String, String> getProperties() {
        // LinkedHashMap keeps insertion order, so the labels are shown in the order they are put.
        Map<String, String> props = new LinkedHashMap<String, String>();

        props.put("Schedule ID", String.valueOf(this.id));
        // The uuid, the job's uuid and the description must be non-null here, since toString is
        // called on each.
        props.put("Schedule UUID", this.uuid.toString());
        props.put("Job ID", String.valueOf(this.job.getId()));
        props.put("Job UUID", this.job.getUuid().toString());
        props.put("Description", this.getDescription().toString());
        final Date nextRun = this.getNextRun();
        props.put("Enabled", enabled ? "Yes" : "No");
        // Uses getNextRun, so a disabled schedule shows an empty next run.
        props.put("Next run", nextRun == null ? "" : DateFormatUtil.toShortDateTime(nextRun));
        props.put("Performed Retries", String.valueOf(this.getPerformedRetries()));
        props.put("Queue handler", this.queueHandler);
        props.put("Time Zone", this.cronTimeZone);

        return props;
    }

	public int getPerformedRetries() {
		return performedRetries;
	}

	/**
	 * Unlike the protected setters, this does not call markDirty.
	 */
	public void setPerformedRetries(int retryCounter) {
		this.performedRetries = retryCounter;
	}

	public boolean isDvSyncSchedule() {
		return dvSyncSchedule;
	}

	public void setDvSyncSchedule(boolean dvSyncSchedule) {
		this.dvSyncSchedule = dvSyncSchedule;
	}

	public Job.DVSyncType getDvSyncType() {
		return dvSyncType;
	}
	
	public String getScheduleName() {
		return scheduleName;
	}
	
	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public void setDvSyncType(Job.DVSyncType dvSyncType) {
		this.dvSyncType = dvSyncType;
	}
	
	/**
	 * Non-sync schedules fall back to ModelObject's toString.
	 */
	public String toString() {
		if (dvSyncSchedule) {
			return scheduleName;
		} else {
			return super.toString();
		}
	}

	public void setQueueHandler(String queueHandler) {
		this.queueHandler = queueHandler;
	}
	
	public String getQueueHandler() {
		return queueHandler;
	}
	
	public UUID getUuid() {
		return uuid;
	}

	public String getCronTimeZone() {
		return cronTimeZone;
	}

	public void setCronTimeZone(String cronTimeZone) {
		this.cronTimeZone = cronTimeZone;
	}
}
