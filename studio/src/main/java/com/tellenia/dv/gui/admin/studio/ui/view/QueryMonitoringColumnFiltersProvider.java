/*
 * Supplies the filter choices and the filter style for each column of the query monitoring table.
 * The constructor builds the fixed choices once and keeps them in a list indexed by column. The
 * VDB and issuer columns instead query distinct values from the backend's SYSLOG.QueryLogs on
 * every call. getFilterType marks column 0 as unfiltered, the start-time through duration columns
 * as single-choice radio filters, and all other columns as multi-choice checks.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.GenericFilterConstraint;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.IColumnFiltersProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryMonitoringColumnFiltersProvider implements IColumnFiltersProvider<GenericFilterConstraint> {

    /**
     * Indexed by column number and holding nine entries, 0 through 8, so getColumnFilters must not
     * be asked for a larger index.
     */
    private List<Set<GenericFilterConstraint>> values;

    private final IBackEnd backEnd;

    public QueryMonitoringColumnFiltersProvider(IBackEnd backEnd) {
        this.backEnd = backEnd;
        values = new ArrayList<>();

        // Index 0 has no choices, which matches Type.NONE for column 0.
        values.add(Collections.<GenericFilterConstraint>emptySet());

        // LinkedHashSet keeps insertion order, so the choices are offered in the order they are
        // added here.
        Set<GenericFilterConstraint> elements = new LinkedHashSet<>();
        // Integer.MAX_VALUE acts as an open upper bound, so 1 to MAX_VALUE means any positive
        // count and 0 to 0 means none.
        elements.add(new GenericFilterConstraint("Warnings", 1, Integer.MAX_VALUE));
        elements.add(new GenericFilterConstraint("No warnings", 0, 0));
        values.add(elements);

        Set<GenericFilterConstraint> elements1 = new LinkedHashSet<>();
        // The numbers are minutes, as the labels show: 60 * 24 * 7 = 10080 for a week and 60 * 24
        // * 28 = 40320 for four weeks.
        elements1.add(new GenericFilterConstraint("Last hour", 60));
        elements1.add(new GenericFilterConstraint("Last 8 hours", 60 * 8));
        elements1.add(new GenericFilterConstraint("Last 24 hours", 60 * 24));
        elements1.add(new GenericFilterConstraint("Last week", 60 * 24 * 7));
        elements1.add(new GenericFilterConstraint("Last 2 weeks", 60 * 24 * 14));
        elements1.add(new GenericFilterConstraint("Last 4 weeks", 60 * 24 * 28));
        values.add(elements1);

        // The same periods are built again as a separate set for the next column.
        Set<GenericFilterConstraint> elements2 = new LinkedHashSet<>();
        elements2.add(new GenericFilterConstraint("Last hour", 60));
        elements2.add(new GenericFilterConstraint("Last 8 hours", 60 * 8));
        elements2.add(new GenericFilterConstraint("Last 24 hours", 60 * 24));
        elements2.add(new GenericFilterConstraint("Last week", 60 * 24 * 7));
        elements2.add(new GenericFilterConstraint("Last 2 weeks", 60 * 24 * 14));
        elements2.add(new GenericFilterConstraint("Last 4 weeks", 60 * 24 * 28));
        values.add(elements2);

        Set<GenericFilterConstraint> elements3 = new LinkedHashSet<>();
        // Bounds are in milliseconds, and neighbouring ranges share their end points: 100 closes
        // the first range and opens the second, and >1 min runs from 60000 to Integer.MAX_VALUE.
        elements3.add(new GenericFilterConstraint("0-100 ms", 0, 100));
        elements3.add(new GenericFilterConstraint("0.1-1 sec", 100, 1000));
        elements3.add(new GenericFilterConstraint("1-10 sec", 1000, 10 * 1000));
        elements3.add(new GenericFilterConstraint("10-60 sec", 10 * 1000, 60 * 1000));
        elements3.add(new GenericFilterConstraint(">1 min", 60 * 1000, Integer.MAX_VALUE));
        values.add(elements3);

        Set<GenericFilterConstraint> elements4 = new LinkedHashSet<>();
        // Each choice pairs a display label with the status string it matches.
        elements4.add(new GenericFilterConstraint("Parsing", "PARSING"));
        elements4.add(new GenericFilterConstraint("Running", "RUNNING"));
        elements4.add(new GenericFilterConstraint("Fetching", "FETCHING"));
        elements4.add(new GenericFilterConstraint("Success", "SUCCESS"));
        elements4.add(new GenericFilterConstraint("Failed", "FAILED"));
        elements4.add(new GenericFilterConstraint("Interrupted", "INTERRUPTED"));
        values.add(elements4);

        // columns 6 and 7 are filled on demand from distinct values
        values.add(Collections.<GenericFilterConstraint>emptySet());
        // These empty sets keep indices 6 to 8 valid; the VDB and issuer columns are answered
        // before this list is consulted.
        values.add(Collections.<GenericFilterConstraint>emptySet());
        values.add(Collections.<GenericFilterConstraint>emptySet());

    }

    @Override
    public Set<GenericFilterConstraint> getColumnFilters(final int colIndex) {
        // vdb name and issuer
        if (colIndex == QueryMonitoringView.VDB_COL || colIndex == QueryMonitoringView.ISSUER_COL) {
            // A new set is built on every call, so the choices reflect the log contents at the
            // moment the filter asks for them.
            Set<GenericFilterConstraint> elements = new LinkedHashSet<>();
            Set<String> distinctElements = (colIndex == QueryMonitoringView.VDB_COL) ? getDistinctVdbNames() : getDistinctIssuers();
            for (String element : distinctElements) {
                // Each distinct value serves as both the label and the matched value.
                elements.add(new GenericFilterConstraint(element, element));
            }
            return elements;
        }
        return values.get(colIndex);
    }

    protected Set<String> getDistinctIssuers() {
        Set<String> values = new LinkedHashSet<>();
        // Runs the query through UiTools.safeExecute with an error message and a server-version
        // supplier; the returned set holds whatever the query added and is empty if nothing was
        // added.
        UiTools.safeExecute(
                () -> values.addAll(backEnd.getDistinctValues("SYSLOG.QueryLogs", "issuer", null)),
                "Can`t retrieve distinct values for the column", () -> ServerVersion.getServerVersion(backEnd));
        return values;
    }

    protected Set<String> getDistinctVdbNames() {
        Set<String> values = new LinkedHashSet<>();
        // Same pattern as getDistinctIssuers, but for the vdbName column.
        UiTools.safeExecute(
                () -> values.addAll(backEnd.getDistinctValues("SYSLOG.QueryLogs", "vdbName", null)),
                "Can`t retrieve distinct values for the column", () -> ServerVersion.getServerVersion(backEnd));
        return values;
    }

    @Override
    public Type getFilterType(final int colIndex) {
        if (colIndex == 0) {
            return Type.NONE;
        }
        // An inclusive range of column indices, and any column in it allows one choice at a time.
        if (QueryMonitoringView.START_TIME_COL <= colIndex && colIndex <= QueryMonitoringView.DURATION_COL) {
            return Type.RADIO;
        }
        return Type.CHECK;
    }

}
