/*
 * Supplies the filter choices and the filter style for each column of the job history table. A
 * list built once in the constructor holds preset choices indexed by column. The optimization-id
 * and job-id columns are instead rebuilt on every request from the distinct values read through
 * the backend from the SYSLOG.JobLogs table. getFilterType decides whether a column offers no
 * filter, a single choice or several checked choices.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.GenericFilterConstraint;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.IColumnFiltersProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JobHistoryColumnFiltersProvider implements IColumnFiltersProvider<GenericFilterConstraint> {
    /**
     * Preset choice sets in column order: getColumnFilters returns values.get(colIndex), so the
     * position of each add in the constructor is the column index it serves, and inserting or
     * removing an entry shifts every later column.
     */
    private List<Set<GenericFilterConstraint>> values;
    private final IBackEnd backEnd;

    public JobHistoryColumnFiltersProvider(final IBackEnd backEnd) {
        this.backEnd = backEnd;
        values = new ArrayList<>();

        // Type
        Set<GenericFilterConstraint> elements = new LinkedHashSet<>();
        // Each job type uses its own name as both the label and the value.
        elements.add(new GenericFilterConstraint("cleanup", "cleanup"));
        elements.add(new GenericFilterConstraint("recopt", "recopt"));
        elements.add(new GenericFilterConstraint("stat", "stat"));
        elements.add(new GenericFilterConstraint("sql", "sql"));
        values.add(elements);

        // Empty sets hold positions 1, 3 and 4 so the later sets stay aligned with their column
        // indexes; those columns get no preset choices from this list.
        values.add(Collections.<GenericFilterConstraint> emptySet());

        // warning
        elements = new LinkedHashSet<>();
        // Any count from 1 up to Integer.MAX_VALUE counts as having warnings, and exactly 0 counts
        // as none.
        elements.add(new GenericFilterConstraint("Warnings", Integer.valueOf(1), Integer.valueOf(Integer.MAX_VALUE)));
        elements.add(new GenericFilterConstraint("No warnings", Integer.valueOf(0), Integer.valueOf(0)));
        values.add(elements);

        values.add(Collections.<GenericFilterConstraint> emptySet());
        values.add(Collections.<GenericFilterConstraint> emptySet());

        // Start time
        elements = new LinkedHashSet<>();
        // Values are ages in minutes, from 60 for one hour up to 60*24*28 = 40320 for four weeks.
        elements.add(new GenericFilterConstraint("Last hour", Integer.valueOf(60)));
        elements.add(new GenericFilterConstraint("Last 8 hours", Integer.valueOf(60 * 8)));
        elements.add(new GenericFilterConstraint("Last 24 hours", Integer.valueOf(60 * 24)));
        elements.add(new GenericFilterConstraint("Last week", Integer.valueOf(60 * 24 * 7)));
        elements.add(new GenericFilterConstraint("Last 2 weeks", Integer.valueOf(60 * 24 * 14)));
        elements.add(new GenericFilterConstraint("Last 4 weeks", Integer.valueOf(60 * 24 * 28)));
        values.add(elements);

        // End time
        elements = new LinkedHashSet<>();
        // Same minute values as the start time set, added again so the end time column gets its
        // own entry at the next position.
        elements.add(new GenericFilterConstraint("Last hour", Integer.valueOf(60)));
        elements.add(new GenericFilterConstraint("Last 8 hours", Integer.valueOf(60 * 8)));
        elements.add(new GenericFilterConstraint("Last 24 hours", Integer.valueOf(60 * 24)));
        elements.add(new GenericFilterConstraint("Last week", Integer.valueOf(60 * 24 * 7)));
        elements.add(new GenericFilterConstraint("Last 2 weeks", Integer.valueOf(60 * 24 * 14)));
        elements.add(new GenericFilterConstraint("Last 4 weeks", Integer.valueOf(60 * 24 * 28)));
        values.add(elements);

        // Duration
        elements = new LinkedHashSet<>();
        // Ranges are in milliseconds; neighbouring ranges share a boundary value (100, 1000,
        // 10000, 60000), and the last one runs up to Integer.MAX_VALUE.
        elements.add(new GenericFilterConstraint("0-100 ms", Integer.valueOf(0), Integer.valueOf(100)));
        elements.add(new GenericFilterConstraint("0.1-1 sec", Integer.valueOf(100), Integer.valueOf(1000)));
        elements.add(new GenericFilterConstraint("1-10 sec", Integer.valueOf(1000), Integer.valueOf(10000)));
        elements.add(new GenericFilterConstraint("10-60 sec", Integer.valueOf(10000), Integer.valueOf(60000)));
        elements.add(new GenericFilterConstraint(">1 min", Integer.valueOf(60000), Integer.valueOf(Integer.MAX_VALUE)));
        values.add(elements);

        elements = new LinkedHashSet<>();
        // Each state pairs a display label with the upper-case state string used as its value.
        elements.add(new GenericFilterConstraint("Running", "RUNNING"));
        elements.add(new GenericFilterConstraint("Queued", "QUEUED"));
        elements.add(new GenericFilterConstraint("Success", "SUCCESS"));
        elements.add(new GenericFilterConstraint("Failed", "FAILED"));
        elements.add(new GenericFilterConstraint("Interrupted", "INTERRUPTED"));
        elements.add(new GenericFilterConstraint("Failed_AutoRetry", "FAILED_AUTORETRY"));
        elements.add(new GenericFilterConstraint("Not_Started", "NOT_STARTED"));
        values.add(elements);

    }

    @Override
    public Set<GenericFilterConstraint> getColumnFilters(final int colIndex) {
        // The id columns are checked before the list lookup because their choices come from live
        // data and are fetched again on each call; any other index falls through to the preset
        // list, and an index past its end throws IndexOutOfBoundsException.
        if (colIndex == JobHistoryPageableResultListViewer.OPT_ID_COL) {
            return asFilterConstains(getOptIds());
        }
        if (colIndex == JobHistoryPageableResultListViewer.JOB_ID_COL) {
            return asFilterConstains(getJobIds());
        }

        return values.get(colIndex);
    }

    /**
     * Wraps each string as a constraint whose label and value are both that string, keeping the
     * input order.
     */
    private Set<GenericFilterConstraint> asFilterConstains(final Set<String> distinctIssuers) {
        Set<GenericFilterConstraint> elements = new LinkedHashSet<>();
        for (String issuer : distinctIssuers) {
            elements.add(new GenericFilterConstraint(issuer, issuer));
        }
        return elements;
    }

    private Set<String> getOptIds() {
        return getColumnDistinctValues("groupId");
    }

    private Set<String> getJobIds() {
        return getColumnDistinctValues("jobId");
    }

    private Set<String> getColumnDistinctValues(final String columnName) {
        // LinkedHashSet drops duplicate strings and keeps the order in which the backend returned
        // them.
        final Set<String> values = new LinkedHashSet<String>();
        // The set is filled inside the callback and returned as it stands once safeExecute
        // returns.
        UiTools.safeExecute(new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                // The qualified outer reference reaches backEnd from inside the anonymous class.
                values.addAll(JobHistoryColumnFiltersProvider.this.backEnd.getDistinctValues("SYSLOG.JobLogs", columnName,
                        null));
            }
        }, "Can`t retrieve distinct values for the column", () -> ServerVersion.getServerVersion(this.backEnd));
        return values;
    }

    @Override
    public Type getFilterType(final int colIndex) {

        // Checked before the range test, so the SQL statement column gets no filter even if its
        // index falls inside that range.
        if (colIndex == JobHistoryPageableResultListViewer.SQL_STATEMENT_COL) {
            return Type.NONE;
        }
        // Columns from START_TIME_COL through DURATION_COL inclusive allow only one choice; the
        // updater likewise reads just the first selected filter for start time, end time and
        // duration.
        if (JobHistoryPageableResultListViewer.START_TIME_COL <= colIndex && colIndex <= JobHistoryPageableResultListViewer.DURATION_COL) {
            return Type.RADIO;
        }
        // Every other column allows several checked choices.
        return Type.CHECK;
    }

}
