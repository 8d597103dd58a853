/*
 * Immutable settings for a complete load: only whether native statistics are gathered afterwards,
 * which defaults to true.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

public class CompleteLoad implements ReplicationModel {

	public final boolean gatherNativeStats;

	public CompleteLoad(boolean gatherNativeStats) {
		this.gatherNativeStats = gatherNativeStats;
	}

	public CompleteLoad() {
		this(true);
	}

	public boolean isGatherNativeStats() {
		return gatherNativeStats;
	}

	@Override
	public Type getType() {
		return Type.Complete;
	}

}
