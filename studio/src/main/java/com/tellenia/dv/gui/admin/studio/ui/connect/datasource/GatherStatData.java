/*
 * Holds a data source's statistics-gathering choices. These are an overall switch, the network,
 * table and column switches, a table-exclusion string, and whether to gather only for tables that
 * have no statistics yet.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

public class GatherStatData {
    private boolean gatherStats;
    private boolean gatherNetworkStats;
    private boolean gatherTableStats;
    private boolean gathetColumnStats;
    /**
     * Stored as given without checks, so a null or empty string passes straight through to
     * callers.
     */
    private String tableExcludes;
    private boolean gatherForOnlyTablesWithoutStats;

    public GatherStatData(boolean gatherStats,
                          boolean gatherNetworkStats,
                          boolean gatherTableStats,
                          boolean gathetColumnStats,
                          String tableExcludes,
                          boolean gatherForOnlyTablesWithoutStats) {
        this.gatherStats = gatherStats;
        this.gatherNetworkStats = gatherNetworkStats;
        this.gatherTableStats = gatherTableStats;
        this.gathetColumnStats = gathetColumnStats;
        this.tableExcludes = tableExcludes;
        this.gatherForOnlyTablesWithoutStats = gatherForOnlyTablesWithoutStats;
    }

    public boolean gatherStats() {
        return gatherStats;
    }
    public boolean gatherNetworkStats() {
        return gatherNetworkStats;
    }
    public boolean gatherTableStats() {
        return gatherTableStats;
    }
    public boolean gathetColumnStats() {
        return gathetColumnStats;
    }
    public String getTableExcludes() {
        return tableExcludes;
    }
    public boolean getGatherForOnlyTablesWithoutStats() {
        return gatherForOnlyTablesWithoutStats;
    }
    /**
     * This is the only mutable field; the other five are set once in the constructor.
     */
    public void setGatherForOnlyTablesWithoutStats(boolean gatherForOnlyTablesWithoutStats) {
        this.gatherForOnlyTablesWithoutStats = gatherForOnlyTablesWithoutStats;
    }
}
