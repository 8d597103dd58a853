/*
 * Lightweight Optimization built from remote sync data, carrying only id, type, match descriptor,
 * the enabled and visible flags and whether the match descriptor exists.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;

public class DvSyncOptimization extends Optimization {

	boolean matchDescriptorExists;

	protected DvSyncOptimization(IModelContainer container, long remoteId, MaterializationType type,
			String matchDescriptor, boolean enabled, boolean visible, boolean matchDescriptorExists) {
		// Frequency is 0 and every other base field, schedule and states included, is null.
		super(container, remoteId, null, type, matchDescriptor, 0, enabled, null, visible, null, null, null, null, null,
				null, null, null, null, null);
		this.matchDescriptorExists = matchDescriptorExists;
	}

	@Override
	public String toString() {
		return getMatchDescriptor();
	}

	public boolean matchDescriptorExists() {
		return matchDescriptorExists;
	}
}
