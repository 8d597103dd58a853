/*
 * Groups several AggrOptimization children under one match descriptor and presents them as a
 * single Optimization. Its own base state gets fixed values: id -1, no schedule, not enabled, not
 * visible and all states OK. Its overridden getters mostly derive from the children: any child for
 * new indexes and visibility, all children for enabled and materialized, and the maximum for
 * frequency and priority. Add and remove keep each child's parent link and the dirty flag in step
 * with the list.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.backend.utils.NonDisposableWritableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AggrOptimizationList extends Optimization {

	public static final String AGGR_OPTIMIZATIONS = "aggrOptimizations";

	private List<AggrOptimization> opts = new NonDisposableWritableList<AggrOptimization>();

	protected AggrOptimizationList(IModelContainer container, String matchDesciptor) {
		super(container, -1, null, MaterializationType.MAT_AGGR, matchDesciptor, 0l, false, "", false, State.OK, State.OK,
				State.OK, State.OK, State.OK, null, null, "", "", "");
	}

	@Override
	public boolean isNewIndexes() {
		for (AggrOptimization opt : opts) {
			if (opt.isNewIndexes())
				return true;
		}
		return false;
	}

	public void addChildOptimization(AggrOptimization aggrOptimization) {
		aggrOptimization.setParent(this);
		opts.add(aggrOptimization);
		markDirty();
	}

	public List<AggrOptimization> getAggrOptimizations() {
		return opts;
	}

	@Override
	public long getFreq() {
		// Starts at 0, so an empty list reports 0; children with frequencies 60 and 300 give 300.
		long maxFreq = 0;
		for (AggrOptimization opt : opts) {
			if (opt.getFreq() > maxFreq)
				maxFreq = opt.getFreq();
		}
		return maxFreq;
	}

	@Override
	public long getId() {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public Priority getPriority() {
		// Priorities are ranked by compareTo, and LOW is returned when the list is empty or no
		// child ranks higher.
		Priority maxPrio = Priority.LOW;
		for (AggrOptimization opt : opts) {
			if (opt.getPriority().compareTo(maxPrio) > 0)
				maxPrio = opt.getPriority();
		}
		return maxPrio;
	}

	@Override
	public Map<String, String> getProperties() {
		// The map is immutable, so callers cannot add entries to it.
		return Collections.<String, String> emptyMap();
	}

	@Override
	public boolean isEnabled() {
		// An empty list counts as enabled, and the same holds for isMaterialized below.
		for (AggrOptimization opt : opts) {
			if (!opt.isEnabled())
				return false;
		}
		return true;
	}
	
	@Override
	public boolean isMaterialized() {
		for (AggrOptimization opt : opts) {
			if (!opt.isMaterialized())
				return false;
		}
		return true;
	}

	@Override
	public boolean isVisible() {
		for (AggrOptimization opt : opts) {
			if (opt.isVisible())
				return true;
		}
		return false;
	}

	public void removeChildOptimization(AggrOptimization aggrOptimization) {
		opts.remove(aggrOptimization);
		aggrOptimization.setParent(null);
		markDirty();
	}

}
