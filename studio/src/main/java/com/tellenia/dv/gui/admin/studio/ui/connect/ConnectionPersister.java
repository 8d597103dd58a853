/*
 * Keeps the studio's saved connections in instance-scope Eclipse preferences: the connection list,
 * the active connection, the last successful connection, and the connect-on-startup and
 * remember-password flags. The constructor loads all of these through readList. Each mutator
 * changes the in-memory state and then calls flush, which rewrites every key and stores connection
 * objects encrypted through SerializationManager. Connections are matched by ConnectionData's
 * equals, so list membership and the active and last-successful references all depend on it.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect;

import com.tellenia.dv.gui.admin.studio.ui.utils.NonEcrtyptedValueException;
import com.tellenia.dv.gui.admin.studio.ui.utils.SerializationManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPersister {

	private static Logger logger = LoggerFactory.getLogger(ConnectionPersister.class);
	private static final String PREF_KEY_LIST = "dv.connection.list";
	private static final String PREF_KEY_ACTIVE = "dv.connection.active";
	private static final String PREF_KEY_ONSTART = "dv.connection.onstartup";
	private static final String PREF_REMEMBER_PASSWORD = "dv.connection.rememberpassword";
	private static final String PREF_KEY_LAST_SUCCESSFULL_CONNECTION = "dv.connection.lastsuccessfulconnection";

	/**
	 * Newest entry first, because addConnection always inserts at index 0.
	 */
	private List<ConnectionData> connections = new ArrayList<ConnectionData>();
	private ConnectionData activeConnection;
	private ConnectionData lastSuccesfulConnection;
	private boolean connectOnStartup;
	private boolean rememberPassword;

	public ConnectionPersister() {
		readList();
	}

	public List<ConnectionData> getConnections() {
		return connections;
	}

	public ConnectionData getActiveConnection() {
		return activeConnection;
	}

	public boolean isConnectOnStartup() {
		return connectOnStartup;
	}

	public boolean isRememberPassword() {
		return rememberPassword;
	}

	/**
	 * Picks the active connection, or the last successful one if nothing is active, and returns
	 * its position via indexOf. The result is -1 when neither is set, or when the chosen entry is
	 * not in the list.
	 */
	public int getActiveConnectionIndex() {
		if (activeConnection == null) {
			if(lastSuccesfulConnection != null) {
				return connections.indexOf(lastSuccesfulConnection);
			} else {
				return -1;
			}
		} else {
			return connections.indexOf(activeConnection);
		}
	}

	public void addConnection(ConnectionData newConnection, boolean active) {
		// The secrets are blanked on the caller's own object, so the caller's instance loses them
		// as well. The OAuth fields are only overwritten when they are non-null, while the
		// password is always cleared.
		if (!rememberPassword) {
			if (newConnection.getOAuthPassword() != null) {
				newConnection.setOAuthPassword("");
			}
			if (newConnection.getOAuthRefreshToken() != null) {
				newConnection.setOAuthRefreshToken("");
			}				
			newConnection.password = "";
		}
		if (active) {
			this.activeConnection = newConnection;
		} else if (newConnection.equals(this.activeConnection)) {
			this.activeConnection = null;
		}

		// Removing before inserting moves an existing equal entry to the front instead of
		// duplicating it. For example, adding B to [A,B,C] gives [B,A,C].
		if (this.connections.contains(newConnection)) {
			this.connections.remove(newConnection);
		}
		this.connections.add(0, newConnection);
		
		// Every add also counts as a successful connection, so this field is overwritten even when
		// active is false.
		this.lastSuccesfulConnection = newConnection;

		flush();
	}

	public void removeConnection(ConnectionData deleteConnection) {

		if (this.activeConnection != null && this.activeConnection.equals(deleteConnection)) {
			this.activeConnection = null;
		}
		
		if(this.lastSuccesfulConnection != null && this.lastSuccesfulConnection.equals(deleteConnection)) {
			this.lastSuccesfulConnection = null;
		}

		this.connections.remove(deleteConnection);

		flush();

	}

	public void setConnectOnStartup(boolean connectOnStatup) {
		this.connectOnStartup = connectOnStatup;
		flush();
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
		flush();
	}

	/**
	 * Writes every key on each call. A null active or last-successful connection removes its key,
	 * and prefs.flush commits the changes to the backing store. Any exception is logged and
	 * swallowed, so callers never see a save failure and the in-memory state stays as it is.
	 */
	public void flush() {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
		try {
			prefs.putBoolean(PREF_KEY_ONSTART, connectOnStartup);
			prefs.putBoolean(PREF_REMEMBER_PASSWORD, rememberPassword);

			byte[] serializedList = SerializationManager.serializeEncrypted(connections);

			prefs.putByteArray(PREF_KEY_LIST, serializedList);

			if (activeConnection != null) {
				byte[] serializedConnection = SerializationManager.serializeEncrypted(activeConnection);
				prefs.putByteArray(PREF_KEY_ACTIVE, serializedConnection);
			} else {
				prefs.remove(PREF_KEY_ACTIVE);
			}
			
			if (lastSuccesfulConnection != null) {
				byte[] serializedConnection = SerializationManager.serializeEncrypted(lastSuccesfulConnection);
				prefs.putByteArray(PREF_KEY_LAST_SUCCESSFULL_CONNECTION, serializedConnection);
			} else {
				prefs.remove(PREF_KEY_LAST_SUCCESSFULL_CONNECTION);
			}

			prefs.flush();
		} catch (Exception e) {
			logger.error("Unable to save the list of stored connections", e);
		}
	}

	/**
	 * A missing key yields an empty array, which is still passed to the deserializer. A null
	 * result leaves the matching field untouched.
	 */
	@SuppressWarnings("unchecked")
	public void readList() {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
		try {
			this.connectOnStartup = prefs.getBoolean(PREF_KEY_ONSTART, false);
			this.rememberPassword = prefs.getBoolean(PREF_REMEMBER_PASSWORD, false);

			byte[] serializaedConnectionList = prefs.getByteArray(PREF_KEY_LIST, new byte[0]);
			byte[] serializaedActiveConnection = prefs.getByteArray(PREF_KEY_ACTIVE, new byte[0]);
			byte[] serialiazedLastSuccesfullConnection = prefs.getByteArray(PREF_KEY_LAST_SUCCESSFULL_CONNECTION, new byte[0]);

			ConnectionData activeConnection = null;
			List<ConnectionData> connectionList = null;
			ConnectionData lastActiveConnection = null;

			// On NonEcrtyptedValueException the list and the active connection are read again as
			// plain serialized data. On that path the last successful connection stays null.
			try {
				connectionList = (List<ConnectionData>) SerializationManager.deserializeEncrypted(serializaedConnectionList);
				activeConnection = (ConnectionData) SerializationManager.deserializeEncrypted(serializaedActiveConnection);
				lastActiveConnection = (ConnectionData) SerializationManager.deserializeEncrypted(serialiazedLastSuccesfullConnection);
			} catch (NonEcrtyptedValueException e) {
				// values stored without encryption are read as plain serialized data
				connectionList = (List<ConnectionData>) SerializationManager.deserialize(serializaedConnectionList);
				activeConnection = (ConnectionData) SerializationManager.deserialize(serializaedActiveConnection);
			}

			// The loaded entries are appended to the current list rather than replacing it.
			if (connectionList != null) {
				this.connections.addAll(connectionList);
			}

			if (activeConnection != null) {
				this.activeConnection = activeConnection;
			}
			
			if(lastActiveConnection != null) {
				this.lastSuccesfulConnection = lastActiveConnection;
			}
		} catch (Exception ex) {
			// Other read failures drop the stored list, the startup flag and the active entry, so
			// the next load starts from defaults. A BackingStoreException during this cleanup is
			// ignored.
			logger.error("Unable to read the list of stored connections", ex);
			prefs.remove(PREF_KEY_LIST);
			prefs.remove(PREF_KEY_ONSTART);
			prefs.remove(PREF_KEY_ACTIVE);
			try {
				prefs.flush();
			} catch (BackingStoreException e) {

			}

		}

	}

	public ConnectionData getLastSuccesfulConnection() {
		return lastSuccesfulConnection;
	}

	/**
	 * Only the in-memory value changes here. It reaches the preferences on the next flush.
	 */
	public void setLastSuccesfulConnection(ConnectionData lastSuccesfulConnection) {
		this.lastSuccesfulConnection = lastSuccesfulConnection;
	}
}
