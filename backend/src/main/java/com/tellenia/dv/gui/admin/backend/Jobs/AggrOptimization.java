/*
 * Represents one aggregation optimization of type MAT_AGGR. It keeps an ordered set of aggregate
 * functions and an ordered set of group-by columns on top of the common Optimization state. The
 * protected setters replace a set's contents and call markDirty only on a real change. Both sets
 * feed the one-line description and the property map.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.google.common.base.Joiner;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AggrOptimization extends Optimization {

	/**
	 * LinkedHashSet keeps insertion order, so every joined output below lists functions and
	 * columns in the order they were added.
	 */
	private Set<String> functions = new LinkedHashSet<String>(0);
	private Set<String> groupBy = new LinkedHashSet<String>(0);
	public static final String GROUPBY_PROPERTY = "groupByColumns";
	public static final String FUNCTIONS_PROPERTY = "functions";

	public AggrOptimization(IModelContainer container, long id, UUID schedule, String matchDesciptor, long freq,
			boolean enabled, String matTargetPrefix, boolean visible, State state, State dwhState, State replication,
			State nactualisationFrequency, State offline, Date lastused, Date lastReplication, String offlineReason,
			String replicationReason, String dwhReason) {
		super(container, id, schedule, MaterializationType.MAT_AGGR, matchDesciptor, freq, enabled, matTargetPrefix, visible,
				state, dwhState, replication, nactualisationFrequency, offline, lastused, lastReplication, offlineReason,
				replicationReason, dwhReason);
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<String> getFunctions() {
		return functions;
	}

	public Set<String> getGroupByColumns() {
		return groupBy;
	}

	protected void setFunction(Set<String> functions) {
		// Set equality ignores order, so a set with the same members in another order returns here
		// and the old order is kept.
		if (this.functions.equals(functions))
			return;

		this.functions.clear();
		this.functions.addAll(functions);

		markDirty();
	}

	protected void setGroupByColumn(Set<String> groupBy) {
		if (this.groupBy.equals(groupBy))
			return;

		this.groupBy.clear();
		this.groupBy.addAll(groupBy);

		markDirty();
	}

	public String getAggrDescription() {
		String ret = Joiner.on(", ").join(getFunctions());
		if (!getGroupByColumns().isEmpty()) {
			// With functions {SUM(x), MAX(y)} and columns {region} this yields "SUM(x), MAX(y)
			// GROUP BY region". With no functions the separating space is skipped, giving "GROUP
			// BY region". With both sets empty the result is the empty string.
			ret += (ret.isEmpty() ? "" : " ") + "GROUP BY " + Joiner.on(", ").join(getGroupByColumns());
		}
		return ret;
	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> ret = super.getProperties();
		ret.put("GroupBy columns", groupBy.isEmpty() ? "None" : Joiner.on(", ").join(groupBy));
		ret.put("Aggregation functions", functions.isEmpty() ? "None" : Joiner.on(", ").join(functions));
		return ret;
	}

}
