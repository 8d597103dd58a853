/*
 * Supplies the filter choices for each job viewer column, resolved from the column index. Each
 * choice set is one of three kinds: the fixed labels declared in JobColumnValuesProvider, preset
 * warning or future-time sets, or distinct values read from the ScheduleJobs table through the
 * base class. The Title column also gets the descriptions of every schedule of every job. Next Run
 * is offered as a radio (single choice) filter, and every other column as a check filter.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.IColumnFiltersProvider;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.ColumnFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.LongColumnFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.StringColumnFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.TimeColumnFilter;

import java.util.List;
import java.util.Set;

public class JobColumnFilterProvider  extends AbstractColumnFiltersProvider implements IColumnFiltersProvider<ColumnFilter>{

	public JobColumnFilterProvider(IBackEnd backEnd) {
		super(backEnd);
	}

	@Override
	public Set<ColumnFilter> getColumnFilters(int colIndex) {
		JobViewerColumn column = JobViewerColumn.getJobColumnByIndex(colIndex);
		switch (column) {
		case TYPE: {
			// Schedule rows report "[Schedule]" in the Type column through the default branch of
			// JobColumnValuesProvider, so that label is added to the backend job types to let
			// schedules be filtered too.
			Set<ColumnFilter> set  = distinctValuesFilterFromBackEnd("ScheduleJobs", "jobType", null);
			set.add(new StringColumnFilter(JobColumnValuesProvider.SCHEDULE));
			return set;
		}
		case TITLE: { //distinct values
			// Final so the anonymous executable below can add the schedule descriptions to it.
			final Set<ColumnFilter> set  = distinctValuesFilterFromBackEnd("ScheduleJobs", "description", null);

			//add schedule descriptions
			UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception
				{
					// Jobs are read through the job service, and each schedule contributes its
					// description as a title choice. If the call fails, the set keeps only the
					// backend descriptions.
					List<Job> jobs = getBackEnd().getJobService().peekJobsDirect();
					for (Job job : jobs) {
						List<Schedule> schedules = job.getSchedule();
						for (Schedule schedule : schedules) {
							set.add(new StringColumnFilter(schedule.getDescription().toString()));
						}
					}
				}
			},
					CANT_RETRIEVE_VALUES, ()-> ServerVersion.getServerVersion(getBackEnd())
					);

			return set;
		}
		case WARNINGS:
			return LongColumnFilter.createWarningsFilterSet();
		case STATUS:
			// These labels are the constants JobColumnValuesProvider emits, so a filter value and
			// a displayed value compare equal.
			return createStringSet(JobColumnValuesProvider.RUNNING, JobColumnValuesProvider.QUEUED, JobColumnValuesProvider.SLEEPING);
		case LAST_EXECUTION:
			return createStringSet(JobColumnValuesProvider.SUCCESS, JobColumnValuesProvider.FAILED, JobColumnValuesProvider.INTERRUPTED,
					JobColumnValuesProvider.FAILED_AUTORETRY, JobColumnValuesProvider.NOT_STARTED);
		case NEXT_RUN:
			return TimeColumnFilter.createStandardFutureTimeFilterSet();
		case ENABLED:
			return createStringSet(JobColumnValuesProvider.ENABLED, JobColumnValuesProvider.DISABLED);
		case INCREMENTAL:
			return createStringSet(JobColumnValuesProvider.INCREMENTAL, JobColumnValuesProvider.FULL);
		case DELETE_OLD_DATA:
			return createStringSet(JobColumnValuesProvider.DELETE);
		case NEW_ROW_CHECK_EXP:
			return distinctValuesFilterFromBackEnd("ScheduleJobs", "newRowCheckExpression", null);
		case IDENTITY_EXP:
			return distinctValuesFilterFromBackEnd("ScheduleJobs", "identityExpression", null);
		// Any column without a case here, TYPE aside, gets null rather than an empty set.
		default:
			return null;
		}
	}

	@Override
	public Type getFilterType(int colIndex) {
		JobViewerColumn column = JobViewerColumn.getJobColumnByIndex(colIndex);
		// Next Run choices are time ranges, which are meant to be picked one at a time, hence
		// RADIO.
		if (column == JobViewerColumn.NEXT_RUN) return Type.RADIO;
		else return Type.CHECK;
	}

}
