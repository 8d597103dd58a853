/*
 * Holds one remote optimization row: id, type and name come from the ResultSet, while the three
 * flags are supplied by the caller.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DvSyncOptimizationInfo {

	private final long remoteId;
	private final Optimization.MaterializationType type;
	private final String matchDescriptor;
	private final boolean enabled;
	private final boolean visible;
	private final boolean matchDescriptorExists;

	public DvSyncOptimizationInfo(ResultSet rs, boolean enabled, boolean visible, boolean matchDesriptorExists) throws SQLException {
		remoteId = rs.getLong("remote_id");
		// The type column must equal a MaterializationType constant name exactly, or valueOf
		// throws.
		type = Optimization.MaterializationType.valueOf(rs.getString("type"));
		// The name column becomes the match descriptor.
		matchDescriptor = rs.getString("name");
		this.enabled = enabled;
		this.visible = visible;
		this.matchDescriptorExists = matchDesriptorExists;
	}
	
	public long getRemoteId() {
		return remoteId;
	}

	public Optimization.MaterializationType getType() {
		return type;
	}

	public String getMatchDescriptor() {
		return matchDescriptor;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isMatchDescriptorExists() {
		return matchDescriptorExists;
	}
}
