/*
 * Turns the per-column filter choices from the query monitoring table into settings on a shared
 * QueryFilter, then asks the view to reload its queries. Each supported column is handled the same
 * way: if the column has an entry in the map its full text and its constraint set are applied, and
 * if it has none every setting tied to that column is cleared. Because absent columns are cleared,
 * each call rebuilds the whole filter state from the map. The reload is always the last step, so
 * the view reads with all columns already applied.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.Queries.QueryFilter;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.ColumnFilterData;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.GenericFilterConstraint;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.IFilterUpdater;

import java.util.Map;
import java.util.Set;

final class QueryMonitoringFilterUpdater implements IFilterUpdater<GenericFilterConstraint> {

    /**
     * The view that owns the table; it is only used to trigger the reload once the filter has been
     * updated.
     */
    private final QueryMonitoringView queryMonitoringView;
    /**
     * The filter object changed in place on every call; it is set once in the constructor and
     * shared with whatever else holds the same QueryFilter.
     */
    private QueryFilter filter;

    public QueryMonitoringFilterUpdater(QueryMonitoringView queryMonitoringView, QueryFilter filter) {
        this.queryMonitoringView = queryMonitoringView;
        this.filter = filter;
    }

    /**
     * Column keys are the column constants of QueryMonitoringView; each column's block either sets
     * or clears its own settings and leaves the other columns untouched.
     */
    @Override
    public void filter(Map<Integer, ColumnFilterData<GenericFilterConstraint>> columnFilters) {
        // warnings - number and value text and range can be used in same time
        if (columnFilters.containsKey(QueryMonitoringView.WARNINGS)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.WARNINGS);
            // Stays null when the text is missing or not a whole number, because parseInt throws
            // for both and the exception is swallowed; null then clears the count.
            Integer warningCount = null;
            try {
                warningCount = Integer.parseInt(filterData.getFullText());
            } catch (Exception ignored) {
            }
            if (warningCount == null) {
                filter.clearWarningCount();
            } else {
                filter.setWarningCount(warningCount);
            }

            // The constraints give a range: with ranges 2 to 5 and 8 to 10 the code sends min 2
            // and max 10, so everything in between is covered. The set is non-empty in this
            // branch, so min and max always find a value.
            if (filterData.getFilters().isEmpty()) {
                filter.clearWarnings();
            } else {
                Integer min = filterData.getFilters().stream().mapToInt(f -> f.getRangeStartValue()).min()
                        .orElseGet(null);
                Integer max = filterData.getFilters().stream().mapToInt(f -> f.getRangeEndValue()).max()
                        .orElseGet(null);
                filter.setWarnings(min, max);
            }
        } else {
            filter.clearWarnings(); // clear also warningCount
            filter.clearWarningCount();
        }

        // startTime
        if (columnFilters.containsKey(QueryMonitoringView.START_TIME_COL)) {
            // Only the first constraint is used for the start time, passed as a whole number to
            // setStartMinutesOld.
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.START_TIME_COL);
            if (filterData.getFilters().isEmpty()) {
                filter.clearStartMinutesOld();
            } else {
                filter.setStartMinutesOld(filterData.getFirstFilter().getIntValue());
            }
        } else {
            filter.clearStartMinutesOld();
        }

        // endTime
        if (columnFilters.containsKey(QueryMonitoringView.END_TIME_COL)) {
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.END_TIME_COL);
            if (filterData.getFilters().isEmpty()) {
                filter.clearEndMinutesOld();
            } else {
                filter.setEndMinutesOld(filterData.getFirstFilter().getIntValue());
            }
        } else {
            filter.clearEndMinutesOld();
        }

        // duration
        if (columnFilters.containsKey(QueryMonitoringView.DURATION_COL)) {
            // Only the first constraint is used for duration, giving its range start and end.
            ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.DURATION_COL);
            if (filterData.getFilters().isEmpty()) {
                filter.clearDuration();
            } else {
                filter.setDuration(filterData.getFirstFilter().getRangeStartValue(),
                        filterData.getFirstFilter().getRangeEndValue());
            }
        } else {
            filter.clearDuration();
        }

        // state
        if (columnFilters.containsKey(QueryMonitoringView.STATE_COL)) {
            final ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.STATE_COL);

            // Full text becomes a like-match on the state, independent of the exact states chosen
            // below.
            if (filterData.getFullText() == null) { // set state-like
                filter.clearStateLike();
            } else {
                filter.setStateLike(filterData.getFullText());
            }

            if (!filterData.getFilters().isEmpty()) { // set states
                // The old exact states are cleared first, so the chosen set replaces rather than
                // extends the previous one.
                filter.clearStates();
                final Set<GenericFilterConstraint> states = filterData.getFilters();
                for (GenericFilterConstraint state : states) {
                    filter.addStates(state.getStringValue());
                }
            } else { // clear states
                filter.clearStates();
            }
        } else { // clear both
            filter.clearStates();
            filter.clearStateLike();
        }

        // vdbName
        if (columnFilters.containsKey(QueryMonitoringView.VDB_COL)) {
            final ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.VDB_COL);

            // Same pattern as state: free text sets a like-match, and the constraint set replaces
            // the list of exact names.
            if (filterData.getFullText() == null) { // set name-like
                filter.clearVdbNameLike();
            } else {
                filter.setVdbNameLike(filterData.getFullText());
            }

            if (!filterData.getFilters().isEmpty()) { // set names
                filter.clearVdbNames();
                final Set<GenericFilterConstraint> vdbNames = filterData.getFilters();
                for (GenericFilterConstraint vdbName : vdbNames) {
                    filter.addVdbName(vdbName.getStringValue());
                }
            } else { // clear names
                filter.clearVdbNames();
            }
        } else { // clear both
            filter.clearVdbNameLike();
            filter.clearVdbNames();
        }

        // issuer
        if (columnFilters.containsKey(QueryMonitoringView.ISSUER_COL)) {
            final ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.ISSUER_COL);

            // Same pattern again for the issuer: like-match from the text, exact issuers from the
            // constraints.
            if (filterData.getFullText() == null) { // set issuer-like
                filter.clearIssuerLike();
            } else {
                filter.setIssuerLike(filterData.getFullText());
            }

            if (!filterData.getFilters().isEmpty()) { // set issuers
                filter.clearIssuers();
                final Set<GenericFilterConstraint> states = filterData.getFilters();
                for (GenericFilterConstraint state : states) {
                    filter.addIssuer(state.getStringValue());
                }
            } else { // clear issuers
                filter.clearIssuers();
            }
        } else { // clear both
            filter.clearIssuerLike();
            filter.clearIssuers();
        }

        // failureLike
        if (columnFilters.containsKey(QueryMonitoringView.FAILUERE_COL)) {
            // The failure column only supports a text match; any constraints on it are ignored.
            final ColumnFilterData<GenericFilterConstraint> filterData = columnFilters.get(QueryMonitoringView.FAILUERE_COL);
            if (filterData.getFullText() == null) {
                filter.clearFailureLike();
            } else {
                filter.setFailureLike(filterData.getFullText());
            }
        } else {
            filter.clearFailureLike();
        }

        // Reloads with the new filter; the true flag is passed here while sorting passes false.
        queryMonitoringView.readQueries(true);
    }

}
