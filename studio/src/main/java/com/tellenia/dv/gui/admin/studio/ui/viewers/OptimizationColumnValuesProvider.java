/*
 * Turns an optimization into the text or time value shown in each viewer column, and these strings
 * match the filter choices offered for the same columns. getColumnValue handles single
 * optimizations. getColumnMultiValue handles an aggregated list by gathering its own value
 * together with each child's value, so that a list row can match a filter through any of its
 * children.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimizationList;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.ColumnValue;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.IColumnValuesProvider;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.jface.TimeColumnValue;

import java.util.LinkedHashSet;
import java.util.Set;

final class OptimizationColumnValuesProvider implements IColumnValuesProvider {

	protected static final String APPLIED = "Applied";
	protected static final String ENABLED = "Enabled";
	protected static final String FAILED = "Failed";
	protected static final String HAS_WARNINGS = "Has warnings";
	protected static final String HAS_NEW_INDEXES = "Has new indexes";
	protected static final String NO_NEW_INDEXES = "No new indexes";
	protected static final String HIDDEN = "Hidden";
	protected static final String NOT_ENABLED = "Not enabled";
	protected static final String OK = "OK";
	protected static final String RUNNING = "Running";
	protected static final String VISIBLE = "Visible";

	@Override
	public Set<ColumnValue> getColumnMultiValue(Object object, int columnIndex) {
		// Only aggregated lists get a multi-value set, and any other object gets null.
		if(object instanceof AggrOptimizationList) {
			AggrOptimizationList opt = (AggrOptimizationList)object;
			Set<ColumnValue> values = new LinkedHashSet<>();
			switch(columnIndex) {
			// Match descriptor and type come from the list alone, and its children are not
			// consulted.
			case 0: 
				values.add(new ColumnValue(opt.getMatchDescriptor()));
				break;
			case 1: 
				values.add(getHasNewIndexesString(opt));
				for(AggrOptimization childOpt : opt.getAggrOptimizations()) {
					values.add(getHasNewIndexesString(childOpt));
				}
				break;
			case 2:
				values.add(getPriotityString(opt));
				for(AggrOptimization childOpt : opt.getAggrOptimizations()) {
					values.add(getPriotityString(childOpt));
				}
				break;
			case 3:
				values.add(getEnableString(opt));
				for(AggrOptimization childOpt : opt.getAggrOptimizations()) {
					values.add(getEnableString(childOpt));
				}
				break;
			case 4: 
				values.add(getStatusString(opt));
				for(AggrOptimization childOpt : opt.getAggrOptimizations()) {
					values.add(getStatusString(childOpt));
				}
				break;
			case 5:
				values.add(getVisibleString(opt));
				for(AggrOptimization childOpt : opt.getAggrOptimizations()) {
					values.add(getVisibleString(childOpt));
				}
				break;
			case 6:
				values.add(new ColumnValue(opt.getType().toString()));
				break;
			case 7:
				values.add(getLastUsed(opt));
				for(AggrOptimization childOpt : opt.getAggrOptimizations()) {
					values.add(getLastUsed(childOpt));
				}
				break;
			case 8:
				values.add(getLastReplication(opt));
				for(AggrOptimization childOpt : opt.getAggrOptimizations()) {
					values.add(getLastReplication(childOpt));
				}
				break;
			}
			return values;
		}
	    
	    return null;
	}

	@Override
	public ColumnValue getColumnValue(Object object, int columnIndex) {
		// The object must be an Optimization, or the cast throws.
		Optimization opt = (Optimization)object;
		// Lists return null here so that they are matched through getColumnMultiValue.
		if(opt instanceof AggrOptimizationList) {
			return null;
		}
	    switch(columnIndex) {
		case 0: return new ColumnValue(opt.getMatchDescriptor());
		case 1: return getHasNewIndexesString(opt);
		case 2: return getPriotityString(opt);
		case 3: return getEnableString(opt);
		case 4: return getStatusString(opt);
		case 5: return getVisibleString(opt);
		case 6: return new ColumnValue(opt.getType().toString());
		case 7: return getLastUsed(opt);
		case 8: return getLastReplication(opt);
		}
	    return null;
	}

	private ColumnValue getEnableString(Optimization opt) {
		// Enabled and materialized gives "Applied", enabled only gives "Enabled", and otherwise
		// "Not enabled".
		if (opt.isEnabled()) {
			return new ColumnValue(opt.isMaterialized() ? APPLIED : ENABLED);
		}
		return new ColumnValue(NOT_ENABLED);
	}

	private ColumnValue getHasNewIndexesString(Optimization opt) {
		return new ColumnValue(opt.isNewIndexes() ? HAS_NEW_INDEXES : NO_NEW_INDEXES);
	}

	private ColumnValue getLastReplication(Optimization opt) {
		return new TimeColumnValue(opt.getLastReplication());
	}

	private ColumnValue getLastUsed(Optimization opt) {
		return new TimeColumnValue(opt.getLastUsed());
	}

	private ColumnValue getPriotityString(Optimization opt) {
		return new ColumnValue(opt.getPriority().toString());
	}

	private ColumnValue getStatusString(Optimization opt) {
		// A running optimization shows "Running" whatever its states are.
		if (opt.isRunning()) {
			return new ColumnValue(RUNNING);
		}
		Optimization.State generalState = opt.getGeneralState();
		// For example, a general state other than OK with a last replication state of OK gives
		// "Has warnings", while a failed last replication gives "Failed".
		if (generalState != Optimization.State.OK) {
			return new ColumnValue(opt.getLastReplicationState() == Optimization.State.OK ? HAS_WARNINGS : FAILED);
		}
		return new ColumnValue(OK);
	}

	private ColumnValue getVisibleString(Optimization opt) {
		return new ColumnValue(opt.isVisible() ? VISIBLE : HIDDEN);
	}

}
