/*
 * A job of kind "sql" that carries an SQL script; its properties add the script and strip the
 * "[SQL script] " prefix from the displayed title.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SqlJob extends Job {
    
    public static final String PREFIX = "[SQL script] ";

    private String sql;

    
    protected SqlJob(IModelContainer container, long id, UUID uuid, int parallelRunsAllowed, String title, String sql, boolean deletable, int recoveryRetries, int recoveryDelay, int runTimeOut, boolean disabled, List<String> initialWarnings) {
        // Passes the kind "sql" and fixed false or null values for the Job options this kind does
        // not use.
        super(container, id, uuid, "sql", parallelRunsAllowed, title, deletable, false, false, null, null, false, recoveryRetries, recoveryDelay, runTimeOut, disabled, initialWarnings);
        this.sql = sql;
    }
    
    public String getSql() {
        return sql;
    }
    
    protected void setSql(String sql) {
        this.sql = sql;
    }

    public Map<String, String> getProperties() {
        Map<String, String> props = super.getProperties();
        // The title is rewritten only when present, and replace removes every occurrence of the
        // prefix, not just a leading one.
        if(props.get("Title") != null)
        	props.put("Title", props.get("Title").replace(PREFIX, ""));
        props.put("SQL script", this.sql);
        return props;
    }
}
