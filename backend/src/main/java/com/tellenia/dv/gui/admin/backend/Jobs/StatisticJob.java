/*
 * A job of kind "stat" whose schema, three gathering flags and excluded tables are parsed once
 * from the title in the constructor and then kept final. getProperties appends these settings to
 * the base job's properties as display text.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StatisticJob extends Job {

	private final String schema;
	private final boolean tableStats;
	private final boolean columnStats;
	private final boolean networkStats;
	private final String excludedTables;
	

	protected StatisticJob(IModelContainer container, long id, UUID uuid, int parallelRunsAllowed, String title, boolean deletable, int recoveryRetries, int recoveryDelay, int runTimeOut, boolean disabled, List<String> initialWarnings) {
		super(container, id, uuid, "stat", parallelRunsAllowed, title, deletable, false, false, null, null, false, recoveryRetries, recoveryDelay, runTimeOut, disabled, initialWarnings);
		// settings are read from the description: ';'-separated "name: value" pairs starting at "schema:"
		title = title.substring(title.indexOf("schema:"));
		String[] params = title.split(";");
		// Each part is split on ":" and element [1] is taken, e.g. "schema: sales; table: true;
		// column: false; network: true; excluded: t1" gives schema "sales", excluded tables "t1".
		// The title must contain "schema:" and at least five parts with a value after each colon,
		// or substring or the array index throws; text after a second ":" in a value is dropped.
		this.schema = params[0].split(":")[1].trim();
		// Boolean.valueOf yields true only for "true" in any case; every other value becomes
		// false.
		this.tableStats = Boolean.valueOf(params[1].split(":")[1].trim());
		this.columnStats = Boolean.valueOf(params[2].split(":")[1].trim());
		this.networkStats = Boolean.valueOf(params[3].split(":")[1].trim());
		this.excludedTables = params[4].split(":")[1].trim();
	}
	
	public String getSchema() {
		return schema;
	}

	public boolean isTableStats() {
		return tableStats;
	}

	public boolean isColumnStats() {
		return columnStats;
	}

	public boolean isNetworkStats() {
		return networkStats;
	}

	public String getExcludedTables() {
		return excludedTables;
	}
	
	public Map<String, String> getProperties() {
		Map<String, String> props = super.getProperties(); 
        // Settings are appended after the base properties, keeping the base map's order.
        props.put("Schema", this.schema);
        props.put("Excluded tables", this.excludedTables);
        props.put("Gather table stats", this.tableStats ? "Yes" : "No");
        props.put("Gather column stats", this.columnStats ? "Yes" : "No");
        props.put("Gather network stats", this.networkStats ? "Yes" : "No");

        return props;
	}
}
