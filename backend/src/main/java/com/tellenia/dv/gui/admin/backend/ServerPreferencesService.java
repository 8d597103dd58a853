/*
 * Manages preferences in two layers. Client-side values live in an in-memory map backed by the
 * plugin's Eclipse instance-scope node. Server-side default options and SMTP settings are read and
 * written through SysAdminApi, OptionsApi and UtilsApi, all built on the same DataSource. The
 * constructor seeds the map with each known key, using the stored value or a built-in default.
 * updatePreferences changes only those keys and persists them, and setPreferences replays the map
 * onto a JDBC connection as SET statements. getPreferences(Connection) instead reads the server's
 * live settings with SHOW ALL.
 */
package com.tellenia.dv.gui.admin.backend;

import com.tellenia.dv.gui.admin.backend.jdbc.IRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SMTPConfiguration;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SMTPConfigurationRowProcessor;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;
import com.tellenia.dv.gui.admin.backend.jdbc.api.UtilsApi;
import com.tellenia.dv.gui.admin.backend.options.OptionsApi;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class ServerPreferencesService {

	public static final String MAX_DECODER_OBJECT_SIZE = "MAX_DECODER_OBJECT_SIZE";//$NON-NLS-1$
	public final static String INDEX_CREATION_POLICY = "INDEX_CREATION_POLICY";//$NON-NLS-1$
	public final static String OPTION_CLEANER_DAYS_TO_KEEP = "CLEANER_DAYS_TO_KEEP";//$NON-NLS-1$
	public final static String OPTION_CLEANER_STAGES_TO_KEEP = "CLEANER_STAGES_TO_KEEP";//$NON-NLS-1$
	public final static String ALLOW_MAT_AGGR = "ALLOW_MAT_AGGR";//$NON-NLS-1$
	public final static String JOB_RUN_TIMEOUT = "JOB_RUN_TIMEOUT";//$NON-NLS-1$
	public static final String PLUGIN_ID = "com.tellenia.dv.gui.admin.backend";

	/**
	 * Static, so the fetched list is shared by every instance; null means it has not been loaded
	 * yet.
	 */
	private static List<String> DEF_OPTION_NAMES = null; //default option names from the backend

	public static final String PREF_FETCH_SIZE = "fetchSize";
	public static final String PREF_ANSI_QOUTED_ID = "ansiQuotedIdentifiers";
	public static final String PREF_CACHE_MODE = "resultSetCacheMode";
	public static final String PREF_SHOW_PLAN = "showPlan";
	public static final String PREF_PARTIAL_REQUEST = "partialResultsMode";
	public static final String PREF_AUTOCOMMIT = "autoCommitTxn";
	public static final String PREF_SHOW_UTC_OFFSET = "showUTCOffset";
	public static final String PREF_TIMEZONE = "timezone";

    /**
     * Holds only the keys defined in the constructor. getPreferences() returns this same map, so
     * changing the returned map changes what setPreferences sends.
     */
    Map<String, String> serverPrefs;
	private IEclipsePreferences prefs;
	private SysAdminApi api;
	private UtilsApi utilsApi;
	private OptionsApi optionsApi;

    public ServerPreferencesService(DataSource ds) {
    	api = new SysAdminApi(ds);
    	utilsApi = new UtilsApi(ds);
    	optionsApi = new OptionsApi(ds);
        serverPrefs = new java.util.HashMap<String, String>();
		// The node must exist before the define calls below, which look up stored values in it.
		prefs = InstanceScope.INSTANCE.getNode(PLUGIN_ID);

		define(PREF_AUTOCOMMIT, "DETECT"); //$NON-NLS-1$
		define(PREF_CACHE_MODE, "false"); //$NON-NLS-1$
		define(PREF_FETCH_SIZE, "2048"); //$NON-NLS-1$
		define(PREF_PARTIAL_REQUEST, "false"); //$NON-NLS-1$
		define(PREF_SHOW_PLAN, "false"); //$NON-NLS-1$
		define(PREF_ANSI_QOUTED_ID, "true"); //$NON-NLS-1$
		define(PREF_SHOW_UTC_OFFSET, "false"); //$NON-NLS-1$
		define(PREF_TIMEZONE, DateFormatUtil.DEFAULT_TIMEZONE_ID);
	}

	/**
	 * A value saved earlier in the node wins over def, e.g. a stored fetchSize of 500 replaces the
	 * default 2048.
	 */
	protected void define(final String key, final String def) {
		serverPrefs.put(key, prefs.get(key, def));
	}

    /**
     * Keys in newPreferences that are not already in the map are skipped. Then the whole map, not
     * only the changed entries, is written and flushed, and a failed flush becomes a
     * BackEndException with the cause attached.
     */
    public void updatePreferences(Map<String, String> newPreferences) throws BackEndException {
		Set<String> keySet = serverPrefs.keySet();
		for (String key : keySet) {
			if (newPreferences.containsKey(key)) {
                serverPrefs.put(key, newPreferences.get(key));
            }
        }

		try {
			for (java.util.Map.Entry<String, String> entry : serverPrefs.entrySet()) {
				prefs.put(entry.getKey(), entry.getValue());
            }
			prefs.flush();
		} catch (BackingStoreException e) {
			throw new BackEndException("Can`t save server preferences", e);
		}
	}

	public Map<String, String> getPreferences() {
        return serverPrefs;
    }

	/**
	 * The local map shadows the prefs field. The result is a fresh map of the NAME and VALUE
	 * columns and leaves serverPrefs untouched.
	 */
	public Map<String, String> getPreferences(Connection connection) throws SQLException {
		Map<String, String> prefs = new HashMap<String, String>();
		Statement st = null;
		ResultSet rs = null;
        try {
        	st = connection.createStatement();
        	rs = st.executeQuery("SHOW ALL"); //$NON-NLS-1$
			while (rs.next()) {
				prefs.put(rs.getString("NAME"), rs.getString("VALUE")); //$NON-NLS-1$ //$NON-NLS-2$
            }
			return prefs;
		} finally {
			JDBCUtils.safeClose(rs,st);
		}
	}

	/**
	 * The row callback fills the list as OptionsApi passes rows in. On failure the list is reset
	 * to null, so the next call fetches again instead of returning a partial list.
	 */
	public List<String> getDefaultOptionNames() throws BackEndException{
		if(DEF_OPTION_NAMES != null){ //the default options already initialized.
			return DEF_OPTION_NAMES;
		}
		//initialize the default options and return
		DEF_OPTION_NAMES = new ArrayList<String>();
		try {
			optionsApi.getDefaultOptionsList(new IRowProcessor() {

				@Override
				public void processRow(ResultSet rs) throws SQLException {
					DEF_OPTION_NAMES.add(rs.getString("name")); //$NON-NLS-1$
				}
			});
		} catch (BackEndException e) {
			DEF_OPTION_NAMES = null;
			throw new BackEndException("Error while getting the Default Option names from the backend", e);  //$NON-NLS-1$
		}

		return DEF_OPTION_NAMES;
	}

	public String getDefaultValue(String option) throws BackEndException{
		return api.getDefaultOptionValue(option);
	}

	public void setDefaultValue(String option, String value) throws BackEndException {
		api.setDefaultOptionValue(option, value);
	}

	public void setPreferences(Connection connection) throws SQLException {
		Statement st = null;
		try {
			st = connection.createStatement();
			for (java.util.Map.Entry<String, String> pref : serverPrefs.entrySet()) {
				// quotes in the value are doubled so it stays one SQL string literal
				String value = pref.getValue() == null ? null : pref.getValue().replace("'", "''");
				// Each entry runs as its own statement, such as SET fetchSize '2048', on one
				// Statement that is closed in finally.
				st.execute(String.format("SET %s '%s'", pref.getKey(), value)); //$NON-NLS-1$
	        }
		} finally {
			JDBCUtils.safeClose(st);
		}
	}

	public void setSMTPConfiguration(String hostname, int port, boolean ssl, boolean starttls, String username, String password, String from) throws BackEndException{
		utilsApi.setSMTPConfiguration(hostname, port, ssl, starttls, username, password, from);
	}

	public SMTPConfiguration getSMTPConfiguration() throws BackEndException {
		final SMTPConfiguration configuration = new SMTPConfiguration();
		// The callback copies each row into the single configuration object, so with several rows
		// the last one wins and with none the object keeps its initial state. No password reaches
		// the callback.
		utilsApi.getSMTPConfiguration(new SMTPConfigurationRowProcessor() {

			@Override
			public void processRow(String hostname, int port, boolean ssl, boolean starttls, String username, String from) {
				configuration.setHostname(hostname);
				configuration.setPort(port);
				configuration.setSsl(ssl);
				configuration.setStarttls(starttls);
				configuration.setUsername(username);
				configuration.setFrom(from);
			}
		});
		return configuration;
	}

	/**
	 * A missing or empty default and the value -1 both give 0, e.g. "-1" gives 0 and "30" gives
	 * 30. A non-numeric value throws NumberFormatException.
	 */
	public int getIntDefaultPreferenceValue(String name) throws BackEndException{
		String value = getDefaultValue(name);
		int intValue = 0;
		if(value != null && !value.isEmpty()){
			intValue = Integer.valueOf(value);
		}
		if(intValue == -1){
			intValue = 0;
		}
		return intValue;
	}

}
