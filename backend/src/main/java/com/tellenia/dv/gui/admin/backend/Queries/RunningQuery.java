package com.tellenia.dv.gui.admin.backend.Queries;

import com.tellenia.dv.gui.admin.backend.IPropertiesBean;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.google.common.base.Joiner;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable record of one query from the query log, shown as a property list.
 */
public class RunningQuery extends DomainBean implements IPropertiesBean {

	private final long id;
	private final String sql;
	private final String sessionId;
	private final long requestId;
	private final Date started;
	private final Date startedRunning;
	private final Date startedFetching;
	private final String state;
	private final String vdbName;
	private final String owner;
	private final Date finished;
	private final String failureReason;
	/**
	 * The list is stored as given and must be non-null for getWarningsCount and getProperties.
	 */
	private final List<String> warnings;

	public RunningQuery(long id, String sql, String sessionId, long requestId, Date started, Date startedRunning,
			Date startedFetching, String state, String vdbName, String owner, Date finished, String failureReason,
			List<String> warnings) {
		this.id = id;
		this.sql = sql;
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.started = started;
		this.startedRunning = startedRunning;
		this.startedFetching = startedFetching;
		this.state = state;
		this.vdbName = vdbName;
		this.owner = owner;
		this.finished = finished;
		this.failureReason = failureReason;
		this.warnings = warnings;
	}

	public long getId() {
		return id;
	}

	public String getSql() {
		return sql;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getStarted() {
		return started;
	}

	public Date getFinished() {
		return finished;
	}

	public String getState() {
		return state;
	}

	public String getVdbName() {
		return vdbName;
	}

	public String getOwner() {
		return owner;
	}

	public String getFailureReason() {
		return failureReason;
	}

	/**
	 * Null while the query has not ended; otherwise end minus start in milliseconds.
	 */
	public Long getDuration() {
		if (finished == null || started == null) {
			return null;
		}
		// For example, start 10:00:00.000 and end 10:00:01.250 give 1250.
		return finished.getTime() - started.getTime();
	}

	public int getWarningsCount() {
		return warnings.size();
	}

	@Override
	public Map<String, String> getProperties() {
		// The LinkedHashMap keeps insertion order, which is the order the properties are shown in.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Query ID", String.valueOf(id));
		map.put("Session ID", sessionId);
		map.put("Request ID", String.valueOf(requestId));
		map.put("State", state);
		map.put("VDB", vdbName);
		map.put("User", owner);
		map.put("Start time", toText(started));
		map.put("Start running time", toText(startedRunning));
		map.put("Start fetching time", toText(startedFetching));
		map.put("End time", toText(finished));
		map.put("Failure reason", failureReason == null ? "" : failureReason);
		// One warning per line; an empty list gives an empty string.
		map.put("Warnings", Joiner.on("\n").join(warnings));
		map.put("Query", sql);
		return map;
	}

	private static String toText(Date date) {
		// A missing date is shown as an empty string.
		return date == null ? "" : DateFormatUtil.toExtendedDateTime(date);
	}
}
