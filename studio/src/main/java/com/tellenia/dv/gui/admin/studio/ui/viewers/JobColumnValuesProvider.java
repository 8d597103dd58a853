/*
 * Maps job tree rows to the values that column filters compare against. Only getColumnMultiValue
 * answers for a Job: it returns the job's own value followed by one value per schedule, so a job
 * row carries its schedules' values too. getColumnValue answers only for a Schedule. The label
 * constants are shared with JobColumnFilterProvider so that filter choices match these values.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.ColumnValue;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.IColumnValuesProvider;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.TimeColumnValue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JobColumnValuesProvider implements IColumnValuesProvider {

	/**
	 * Bracketed labels mark the row kind ("[Schedule]", "[Job]") where a column has no real value
	 * for that kind.
	 */
	protected final static String SCHEDULE = "[Schedule]";
	protected final static String ENABLED = "Enabled";
	protected final static String DISABLED = "Disabled";
	protected final static String JOB = "[Job]";
	protected static final String FULL = "Full";
	protected static final String INCREMENTAL = "Incremental";
	protected static final String DELETE = "Delete";
	protected static final String SLEEPING = "Sleeping";
	protected static final String RUNNING = "Running";
	protected static final String QUEUED = "Queued";
	protected static final String SUCCESS = "SUCCESS";
	protected static final String FAILED = "FAILED";
	protected static final String INTERRUPTED = "INTERRUPTED";
	protected static final String FAILED_AUTORETRY = "FAILED_AUTORETRY";
	protected static final String NOT_STARTED = "NOT_STARTED";



	@Override
	public ColumnValue getColumnValue(Object object, int columnIndex) {
		JobViewerColumn column = JobViewerColumn.getJobColumnByIndex(columnIndex);
		if (object instanceof Job) {
			// jobs are handled by getColumnMultiValue
			return null;
		}
		else if (object instanceof Schedule){
			return getColumnValue((Schedule)object, column);
		}
		return null;
	}

	/**
	 * Title and Enabled are read from the schedule itself, while Warnings, Status, Last Execution
	 * and Incremental come from the owning job. Next Run becomes a TimeColumnValue. Any other
	 * column, such as Type, becomes "[Schedule]".
	 */
	private ColumnValue getColumnValue(Schedule schedule, JobViewerColumn column) {
		switch (column) {
		case TITLE:
			return new ColumnValue(JobTreeViewer.getStringValue(schedule, column));
		case WARNINGS:
		case STATUS:
		case LAST_EXECUTION:
		case INCREMENTAL:
			return new ColumnValue(JobTreeViewer.getStringValue(schedule.getJob(), column));  //value is taken from the schedule's job
		case NEXT_RUN:
			return new TimeColumnValue(JobTreeViewer.getNextRun(schedule));
		case ENABLED:
			return new ColumnValue(JobTreeViewer.getStringValue(schedule, column));
		default:
			return new ColumnValue(JobColumnValuesProvider.SCHEDULE);
		}
	}

	/**
	 * For a job, Enabled yields the "[Job]" marker instead of the job's state; every other column
	 * except Next Run uses the displayed string.
	 */
	private ColumnValue getColumnValue(Job job, int columnIndex) {
		JobViewerColumn column = JobViewerColumn.getJobColumnByIndex(columnIndex);
		switch (column) {

		case NEXT_RUN:
			return new TimeColumnValue(JobTreeViewer.getNextRun(job));
		case ENABLED:
			return new ColumnValue(JobColumnValuesProvider.JOB);
		default:
			return new ColumnValue(JobTreeViewer.getStringValue(job, column));
		}
	}

	@Override
	public Set<ColumnValue> getColumnMultiValue(Object object, int columnIndex) {
		JobViewerColumn column = JobViewerColumn.getJobColumnByIndex(columnIndex);
		if (object instanceof Job) {
			Job job = (Job) object;
			// Ordered set, so the job's own value comes first and its schedules' values follow in
			// list order.
			Set<ColumnValue> set  = new LinkedHashSet<>();
			set.add(getColumnValue(job, columnIndex));  //add job itself

			//add linked schedules
			List<Schedule> schedules = job.getSchedule();
			for (Schedule sc : schedules) {
				set.add(getColumnValue(sc, column));
			}
			return set;
		}
		// Non-job rows return null here and are handled by getColumnValue.
		return null;
	}

}
