/*
 * Holds the settings of a copy-over-source load: source and target tables, a description and a
 * cleanup method. One constructor parses all of these from a comma-separated key=value string. The
 * other takes only a target table and a cleanup method, which the view later updates through the
 * setters.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class CopyOverSourceLoad implements ReplicationModel{

	private String sourceTable;
	private String targetTable;
	private String description;
	private CleanMethod cleanup;
	
	public enum CleanMethod {
		DROP, DELETE, TRUNCATE
	}
	
	public CopyOverSourceLoad(String description) {
		Properties props = new Properties();
		try {
			// Commas become line breaks so Properties reads one pair per line:
			// "sourceTable=a,targetTable=ds.t,cleanupMethod=DROP" yields three keys, and a value
			// containing a comma is split apart.
			props.load(new StringReader(description.replaceAll(",", "\n")));
		} catch (IOException e) {
			ExceptionUtils.handleException("Not possible to load properties", e.getMessage());
		}
		sourceTable = props.getProperty("sourceTable");
		targetTable = props.getProperty("targetTable");
		// valueOf throws if cleanupMethod is missing or is not DROP, DELETE or TRUNCATE.
		cleanup = CleanMethod.valueOf(props.getProperty("cleanupMethod"));
		this.description = props.getProperty("description");
	}
	
	public CopyOverSourceLoad(String tableName, CleanMethod cleanup) {
		this.targetTable = tableName;
		this.cleanup = cleanup;
	}

	@Override
	public Type getType() {
		return Type.CopyOverSource;
	}

	public String getSourceTable() {
		return sourceTable;
	}
	
	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}
	
	public String getTargetTable() {
		return targetTable;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setCleanup(CleanMethod cleanup) {
		this.cleanup = cleanup;
	}
	
	public CleanMethod getCleanup() {
		return cleanup;
	}
}
