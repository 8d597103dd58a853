/*
 * Turns the per-column selections of the job history table into settings on a JobRunFilter and
 * then reloads the view's job runs. Each call rebuilds the whole filter state. For every column it
 * handles, an entry in the map sets or clears that column's criteria, and a missing entry clears
 * them, so a column the user has reset drops out of the query. Typed text becomes a like pattern,
 * or an exact count for warnings, while checked choices become value lists or ranges. The view
 * reads again only after every column has been applied.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.jobs;

import com.tellenia.dv.gui.admin.backend.Queries.JobRunFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.ColumnFilterData;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.GenericFilterConstraint;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.IFilterUpdater;

import java.util.Map;
import java.util.Set;

final class JobHistoryFilterUpdater implements IFilterUpdater<GenericFilterConstraint> {
    private final JobHistoryView jobHistoryView;

    /**
     * Changed in place on every filter call; it is the same object that was passed to the
     * constructor, so the caller's reference sees each change.
     */
    private JobRunFilter filter;

    public JobHistoryFilterUpdater(final JobHistoryView jobHistoryView, final JobRunFilter filter) {
        this.jobHistoryView = jobHistoryView;
        this.filter = filter;
    }

    @Override
    public void filter(final Map<Integer, ColumnFilterData<GenericFilterConstraint>> columnFilters) {

        // Map keys are column indexes, so each block below looks up one column's selection.
        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.WARNINGS_COUNT)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.WARNINGS_COUNT);
            Integer warningCount = null;
            try {
                // Typed text must parse as a whole integer to give an exact warning count; null or
                // non-numeric text throws, leaves warningCount null and so clears the count.
                warningCount = Integer.parseInt(filterData.getFullText());
            } catch (Exception e) {
            }

            if (warningCount == null) {
                filter.clearWarningCount();
            } else {
                filter.setWarningCount(warningCount);
            }

            if (filterData.getFilters().isEmpty()) {
                filter.clearWarnings();
            } else {
                // Several checked ranges are merged into one span from the lowest start to the
                // highest end: with "Warnings" (1..MAX) and "No warnings" (0..0) both checked, the
                // result is 0..Integer.MAX_VALUE. The isEmpty check above keeps these streams
                // non-empty.
                Integer min = filterData.getFilters().stream().mapToInt(f -> f.getRangeStartValue()).min().orElseGet(null);
                Integer max = filterData.getFilters().stream().mapToInt(f -> f.getRangeEndValue()).max().orElseGet(null);
                filter.setWarnings(min, max);
            }
        } else {
            filter.clearWarnings();
            filter.clearWarningCount();
        }

        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.START_TIME_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.START_TIME_COL);
            if (filterData.getFilters().isEmpty()) {
                filter.clearStartMinutesOld();
            } else {
                // Only the first selected choice is read; for example "Last 8 hours" sets 480
                // minutes.
                filter.setStartMinutesOld(filterData.getFirstFilter().getIntValue());
            }
        } else {
            filter.clearStartMinutesOld();
        }

        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.END_TIME_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.END_TIME_COL);
            if (filterData.getFilters().isEmpty()) {
                filter.clearEndMinutesOld();
            } else {
                // Same rule as start time: the first choice's minute value becomes the end-time
                // age.
                filter.setEndMinutesOld(filterData.getFirstFilter().getIntValue());
            }
        } else {
            filter.clearEndMinutesOld();
        }

        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.DURATION_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.DURATION_COL);
            if (filterData.getFilters().isEmpty()) {
                filter.clearDuration();
            } else {
                // Uses the first choice's range bounds; for example "1-10 sec" gives
                // setDuration(1000, 10000).
                filter.setDuration(filterData.getFirstFilter().getRangeStartValue(),
                        filterData.getFirstFilter().getRangeEndValue());
            }
        } else {
            filter.clearDuration();
        }

        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.STATE_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.STATE_COL);
            // A null full text means nothing was typed and clears the pattern; any other text,
            // even an empty string, is passed on as the like pattern.
            if (filterData.getFullText() == null) {
                filter.clearStateLike();
            } else {
                filter.setStateLike(filterData.getFullText());
            }
            if (!filterData.getFilters().isEmpty()) {
                // The list is cleared before adding, so states from an earlier call don't pile up.
                filter.clearStates();
                Set<GenericFilterConstraint> states = filterData.getFilters();
                for (GenericFilterConstraint state : states) {
                    filter.addStates(state.getStringValue());
                }
            } else {
                filter.clearStates();
            }
        } else {
            filter.clearStates();
            filter.clearStateLike();
        }

        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.JOBTYPE_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.JOBTYPE_COL);
            if (filterData.getFullText() == null) {
                filter.clearJobTypeLike();
            } else {
                filter.setJobTypeLike(filterData.getFullText());
            }
            if (!filterData.getFilters().isEmpty()) {
                filter.clearJobTypes();
                Set<GenericFilterConstraint> jobTypes = filterData.getFilters();
                for (GenericFilterConstraint state : jobTypes) {
                    // Each checked type's string value, such as "cleanup", is added to the job
                    // type list.
                    filter.addJobType(state.getStringValue());
                }
            } else {
                filter.clearJobTypes();
            }
        } else {
            filter.clearJobTypes();
            filter.clearJobTypeLike();
        }

        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.JOB_ID_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.JOB_ID_COL);
            if (filterData.getFullText() == null) {
                filter.clearJobIdLike();
            } else {
                filter.setJobIdLike(filterData.getFullText());
            }
            if (!filterData.getFilters().isEmpty()) {
                filter.clearJobIds();
                Set<GenericFilterConstraint> optIds = filterData.getFilters();
                for (GenericFilterConstraint optId : optIds) {
                    try {
                        // Ids arrive as strings; any that won't parse as a long are dropped, so if
                        // none parse, the id list stays empty after the clear above.
                        filter.addJobId(Long.valueOf(optId.getStringValue()));
                    } catch (NumberFormatException e) {
                        // skip number which is not in format
                    }
                }
            } else {
                filter.clearJobIds();
            }
        } else {
            filter.clearJobIds();
            filter.clearJobIdLike();
        }

        if (columnFilters.containsKey(JobHistoryPageableResultListViewer.OPT_ID_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters
                    .get(JobHistoryPageableResultListViewer.OPT_ID_COL);
            if (filterData.getFullText() == null) {
                filter.clearOptIdLike();
            } else {
                filter.setOptIdLike(filterData.getFullText());
            }
            if (!filterData.getFilters().isEmpty()) {
                filter.clearOptIds();
                Set<GenericFilterConstraint> optIds = filterData.getFilters();
                for (GenericFilterConstraint state : optIds) {
                    try {
                        // Same parsing rule as for job ids: strings that aren't whole numbers are
                        // skipped.
                        filter.addOptId(Long.valueOf(state.getStringValue()));
                    } catch (NumberFormatException e) {
                        // skip numbers which are in wrong format
                    }
                }
            } else {
                filter.clearOptIds();
            }
        } else {
            filter.clearOptIds();
            filter.clearOptIdLike();
        }
        // Reload happens once, after every column has been applied to the filter.
        jobHistoryView.readJobRuns();
    }

}
