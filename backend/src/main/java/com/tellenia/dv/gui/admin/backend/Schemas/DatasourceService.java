/*
 * Manages data sources on a server reached through a JDBC DataSource, by calling SYSADMIN stored
 * procedures and queries, and reports changes to registered structure listeners. Adding, testing
 * and script generation first pass the template through initExcryptedProperties. That step splits
 * each property group into a plain string and an encrypted string, encrypting changed hidden
 * values through a server ENCRYPT query. Each public operation opens and closes its own
 * connections. The class caches the current DWH alias and whether a data source by that name
 * exists; the constructor loads both, and the refresh, add and remove calls keep them in step.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.google.common.base.Joiner;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Provides high-level api for data source structure manipulations and provide
 * corresponding events hooks.
 * 
 */
public class DatasourceService {
	public static final String TEST_DS_SUFFIX = "QNFLH_TEMP";
	/**
	 * Names of built-in schemas that isSystemName recognises, compared case-insensitively.
	 */
	public static final String PG_CATALOG_NAME = "pg_catalog";
	public static final String SYS_NAME = "sys";
	public static final String SYSADMIN_NAME = "sysadmin";
	public static final String SYSADMIN_VDB_NAME = "sysadmin_vdb";
	public static final String SYSLOG_NAME = "syslog";
	public static final String UTILS_NAME = "utils";
	public static final String INFORMATION_SCHEMA_NAME = "information_schema";

	/**
	 * Set by addDatasourceInternal once createConnection succeeds; its catch block reads this to
	 * decide whether the connection must be removed again.
	 */
	private Boolean connectionWasCreated;

	/**
	 * Set once createDatasource succeeds; tells the catch block of addDatasourceInternal to remove
	 * the data source before removing the connection.
	 */
	private Boolean datasourcenWasCreated;

	private final DataSource ds;

	/**
	 * Current DWH name inside the server, read from the nameInDv column of getCurrentDWH; data
	 * source names are compared with it ignoring case.
	 */
	private String dwhAlias;

	/**
	 * Passes schema and structure change events on to every listener registered through
	 * addListener.
	 */
	private IDataSourceStructureListener.DataSourceStructureListenerSupport listeners = new IDataSourceStructureListener.DataSourceStructureListenerSupport();

	/**
	 * True when a data source whose upper-cased name equals the upper-cased dwhAlias exists;
	 * updated by updateDWHAlias and by adding or removing that name.
	 */
	private boolean dwhConfigured = false;


	/**
	 * Loads the DWH alias during construction, so a server that cannot answer getCurrentDWH makes
	 * construction fail with BackEndException.
	 */
	public DatasourceService(DataSource ds) throws BackEndException {
		this.ds = ds;
		refreshDwhAlias();
	}

	/**
	 * Splits the template's properties into plain and encrypted parts, then creates the connection
	 * and data source and fires an ADD event.
	 */
	public void addDatasource(DatasourceTemplate template, Schema schema, Set<String> changedProps,
			SchemaPropertiesParser parser) throws BackEndException {
		initExcryptedProperties(template, schema, changedProps, parser);

		addDatasourceInternal(template, true);
	}

	/**
	 * Runs the same steps as addDatasource, including the ADD event.
	 */
	public void addDwhDatasource(DatasourceTemplate template, Schema schema, Set<String> changedProps,
			SchemaPropertiesParser parser) throws BackEndException {
		initExcryptedProperties(template, schema, changedProps, parser);

		addDatasourceInternal(template, true);
	}

	/**
	 * Runs createConnection and then createDatasource on one connection. Both flags are reset
	 * first, so a failure rolls back only what this call created. On SQLException the data source
	 * is removed before its connection, any rollback failure is swallowed, and the original error
	 * is rethrown wrapped. postDatasourceAdd updates dwhConfigured before listeners are notified.
	 */
	private void addDatasourceInternal(DatasourceTemplate template, boolean notifyStructureChanged) throws BackEndException {
		connectionWasCreated = false;
		datasourcenWasCreated = false;

		CallableStatement proc = null;
		CallableStatement proc2 = null;
		Connection conn = null;

		try {
			conn = this.ds.getConnection();

			// Parameter order must match the procedure: name, template name, plain properties,
			// encrypted properties.
			proc = conn.prepareCall("{ call SYSADMIN.createConnection(?, ?, ?, ?) }");
			proc.setString(1, template.getJndiName());
			proc.setString(2, template.getJbossCliTemplateName());
			proc.setString(3, template.getConnectionOrResourceAdapterProperties());
			proc.setString(4, template.getEncryptedProperties());
			proc.execute();

			connectionWasCreated = true;

			// The JNDI name is reused as the data source name, so the connection and the data
			// source share one name, which removal relies on.
			proc2 = conn.prepareCall("{ call SYSADMIN.createDatasource(?, ?, ?, ?, ?, ?) }");

			proc2.setString(1, template.getJndiName());
			proc2.setString(2, template.getTranslatorName());
			proc2.setString(3, template.getModelProperties());
			proc2.setString(4, template.getTranslatorProperties());
			proc2.setString(5, template.getEncryptedModelProperties());
			proc2.setString(6, template.getEncryptedTranslatorProperties());
			proc2.execute();

			datasourcenWasCreated = true;
			postDatasourceAdd(conn, template);
			if (notifyStructureChanged){
				this.listeners.onSchemaChanged(template.getJndiName(), IDataSourceStructureListener.Action.ADD);
			}
		} catch (SQLException ex) {
			// The data source is built on the connection, so it is removed first.
			if(datasourcenWasCreated) {
				try {
					CallableStatement rollbackProc = conn.prepareCall("{ call SYSADMIN.removeDataSource(?) }");
					rollbackProc.setString(1, template.getJndiName());
					rollbackProc.execute();
				} catch(Exception e) {
					// can't rollback properly
				} 
			}
			if(connectionWasCreated) {
				try {
					CallableStatement rollbackProc = conn.prepareCall("{ call SYSADMIN.removeConnection(?) }");
					rollbackProc.setString(1, template.getJndiName());
					rollbackProc.execute();
				} catch(SQLException rollbackException) {
					// can't rollback properly
				} 
			}
			throw new BackEndException("Can`t add a data source.", ex);
		} finally {
			JDBCUtils.safeClose(proc);
			JDBCUtils.safeClose(proc2);
			JDBCUtils.safeClose(conn);
		}
	}

	public String generateDwhConnectionScript(DatasourceTemplate template, Schema schema, String dwhSchemaName, Set<String> changedProps, SchemaPropertiesParser parser) throws BackEndException {
		StringBuilder sb = new StringBuilder();
		sb.append(generateDatasourceConnectionScript(template, schema, changedProps, parser));
		sb.append("\n\n/* Set current dwh */\r\n");
		sb.append(String.format("call SYSADMIN.setCurrentDWH(nameInDv => %s, nameInSource => %s);;"
				,JDBCUtils.toSqlString(dwhAlias)
				,JDBCUtils.toSqlString(dwhSchemaName)));
		return sb.toString();
	}

	public String generateDatasourceConnectionScript(DatasourceTemplate template, Schema schema, Set<String> changedProps, SchemaPropertiesParser parser) throws BackEndException {
		initExcryptedProperties(template, schema, changedProps, parser);

		StringBuilder sb = new StringBuilder();
		sb.append("/* Create connection */\r\n");
		sb.append(String.format("call SYSADMIN.createConnection(name => %s, jbossCliTemplateName => %s, connectionOrResourceAdapterProperties => %s, encryptedProperties => %s);;%n%n"
				,JDBCUtils.toSqlString(template.getJndiName())
				,JDBCUtils.toSqlString(template.getJbossCliTemplateName())
				,JDBCUtils.toSqlString(template.getConnectionOrResourceAdapterProperties())
				,JDBCUtils.toSqlString(template.getEncryptedProperties())));
		sb.append("/* Create data source */\r\n");
		sb.append(String.format("call SYSADMIN.createDatasource(name => %s, translator => %s, modelProperties => %s, translatorProperties => %s, encryptedModelProperties => %s, encryptedTranslatorProperties => %s);;"
				,JDBCUtils.toSqlString(template.getJndiName())
				,JDBCUtils.toSqlString(template.getTranslatorName())
				,JDBCUtils.toSqlString(template.getModelProperties())
				,JDBCUtils.toSqlString(template.getTranslatorProperties())
				,JDBCUtils.toSqlString(template.getEncryptedModelProperties())
				,JDBCUtils.toSqlString(template.getEncryptedTranslatorProperties())));
		return sb.toString();
	}

	/**
	 * Splits each of the three property groups into a plain string without the hidden keys and an
	 * encrypted string holding only the hidden keys. Each group is parsed twice because
	 * getProperties and getEncProperties remove entries from the map they receive. Example:
	 * connection properties user=a,password="p", with password hidden and changed, give the plain
	 * string user=a and the encrypted string password= followed by the server's ENCRYPT result for
	 * p.
	 */
	private void initExcryptedProperties(DatasourceTemplate template, Schema schema, Set<String> changedProps, SchemaPropertiesParser parser) throws BackEndException {
		Set<String> hiddenConnProps = getHiddenConnProps(template.getJbossCliTemplateName());
		Set<String> hiddenModelProps = getHiddenModelProps(schema, parser);
		Set<String> hiddenTranslatorProps = getHiddenTranslatorProps(schema, parser, template.getTranslatorName());

		String connectionProperties = getProperties(parser.parse(template.getAllConnectionProperties()), hiddenConnProps);
		String encryptedProperties = getEncProperties(parser.parse(template.getAllConnectionProperties()), hiddenConnProps, changedProps);
		String modelProperties = getProperties(parser.parse(template.getAllModelProperties()), hiddenModelProps);
		String encryptedModelProperties = getEncProperties(parser.parse(template.getAllModelProperties()), hiddenModelProps, changedProps);
		String translatorProperties = getProperties(parser.parse(template.getAllTranslatorProperties()), hiddenTranslatorProps);
		String encryptedTranslatorProperties = getEncProperties(parser.parse(template.getAllTranslatorProperties()), hiddenTranslatorProps, changedProps);

		template.setConnectionOrResourceAdapterProperties(connectionProperties);
		template.setEncryptedProperties(encryptedProperties);
		template.setModelProperties(modelProperties);
		template.setEncryptedModelProperties(encryptedModelProperties);
		template.setTranslatorProperties(translatorProperties);
		template.setEncryptedTranslatorProperties(encryptedTranslatorProperties);
	}


	/**
	 * Appends schema connection properties whose key does not appear in
	 * connectionPropertiesString. The check is a substring check, so a key that is contained in
	 * any other text there counts as present. A comma is added only when the builder is already
	 * non-empty.
	 */
	public void extractAdvancedConnectionParameters(Schema schema, StringBuilder connectionOrResourceAdapterProperties, String connectionPropertiesString)  {

		// Example: with connectionPropertiesString "url=x" and schema properties {url=y, port=5},
		// only port=5 is appended, preceded by a comma if the builder already holds text. A null
		// schema appends nothing.
		if (schema != null){
			for (String key : schema.getAllConnectionProperties().keySet()){
				if (!connectionPropertiesString.contains(key)){
					String propertyKeyValuePair = key+"="+schema.getAllConnectionProperties().get(key);
					String extraProperties = "";
					if (connectionOrResourceAdapterProperties.length()!=0){
						extraProperties += ",";
					}
					extraProperties += propertyKeyValuePair;
					connectionOrResourceAdapterProperties.append(extraProperties);
				}
			}
		}

	}

	/**
	 * Looks up the template's hiddenProps column, a comma-separated list, and splits it into a
	 * set. No matching row gives an empty set, and only the first row is read. The split is on
	 * bare commas, so spaces around names stay part of the entries.
	 */
	public Set<String> getHiddenConnProps(String template) throws BackEndException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Set<String> hiddenProps = new HashSet<String>();
		try {
			conn = ds.getConnection();
			ps = conn.prepareStatement("SELECT hiddenProps FROM SYSADMIN.CliTemplates WHERE name=?");
			ps.setString(1, template);
			rs = ps.executeQuery();
			if (rs.next()) {
				String rawHiddenProps = rs.getString(1);
				for (String prop : rawHiddenProps.split(",")) {
					hiddenProps.add(prop);
				}
				return hiddenProps;
			}
		} catch (SQLException ex) {
			throw new BackEndException("Can`t retrieve the list of hidden properties.", ex);
		} finally {
			JDBCUtils.safeClose(rs, ps, conn);
		}

		return hiddenProps;
	}

	/**
	 * Hidden model properties are exactly the keys already stored in the schema's encrypted model
	 * properties. With no schema there are none, so every model property stays plain.
	 */
	public Set<String> getHiddenModelProps(Schema schema, SchemaPropertiesParser parser) {
		if (schema == null) {
			return new HashSet<String>();
		}

		return parser.parse(schema.getEncryptedModelProperties()).keySet();
	}

	/**
	 * Combines fixed names per translator with the keys already stored encrypted for the schema.
	 * Example: translator redshift with a schema whose encrypted translator properties hold token
	 * hides keyId, secretKey and token. Translator names must match exactly, case included.
	 */
	public Set<String> getHiddenTranslatorProps(Schema schema, SchemaPropertiesParser parser, String translator) {
		Set<String> maskedProps = new HashSet<String>();
		if ("snowflake".equals(translator)){
			maskedProps.addAll(Set.of("sasToken", "externalStageName", "internalStageName", "storageAccountName", "storageAccountKey", "azureKey"));
		}
		if ("redshift".equals(translator)){
			maskedProps.addAll(Set.of("keyId", "secretKey"));
		}
		if ("azure".equals(translator)){
			maskedProps.addAll(Set.of("storageAccountName", "storageAccountKey"));
		}
		if ("pavi".equals(translator)){
			maskedProps.add("licenseKey");
		}

		if (schema != null){
			maskedProps.addAll(parser.parse(schema.getEncryptedTranslatorProperties()).keySet());
		}
		return maskedProps;
	}

	/**
	 * Removes hidden keys from the given map in place, through the iterator so the traversal stays
	 * valid, then joins the remaining entries as key=value pairs separated by commas. An empty map
	 * yields an empty string.
	 */
	private String getProperties(Map<String, String> properties, Set<String> hiddenProps) {
		Iterator<Map.Entry<String,String>> iterator = properties.entrySet().iterator();
		while (iterator.hasNext()){
		    Map.Entry<String,String> entry = iterator.next();
			if (hiddenProps.contains(entry.getKey())){
				iterator.remove();
			}
		}
		return Joiner.on(",").withKeyValueSeparator("=").join(properties);
	}

	/**
	 * Keeps only the hidden keys and removes the rest from the map in place. Each kept value loses
	 * one pair of surrounding double quotes. If its key is in changedProps, the value is replaced
	 * by the server's encrypted form; otherwise it is kept as read after unquoting.
	 */
	private String getEncProperties(Map<String, String> properties,
			Set<String> hiddenProps, Set<String> changedProps) throws BackEndException {
		Iterator<Map.Entry<String,String>> iterator = properties.entrySet().iterator();
		while (iterator.hasNext()){
		    Map.Entry<String,String> entry = iterator.next();
			if (hiddenProps.contains(entry.getKey())) {
				String value = unescape(entry.getValue());
				if (changedProps.contains(entry.getKey())){
					value = encrypt(value);
				}
				// Writing to a key that is already present does not change the map's structure, so
				// the iterator remains usable.
				properties.put(entry.getKey(),value);
			} else {
				iterator.remove();
			}
		}
		return Joiner.on(",").withKeyValueSeparator("=").join(properties);
	}

	/**
	 * Strips one leading and one trailing double quote only when both are present: "abc" becomes
	 * abc, while "abc stays as it is.
	 */
	private String unescape(String text){
		if (text.startsWith("\"") && text.endsWith("\"")){
			text = text.substring(1,text.length()-1);
		}
		return text;
	}

	/**
	 * Marks the DWH as configured when the added name matches dwhAlias, ignoring case.
	 */
	private void postDatasourceAdd(Connection conn,
			DatasourceTemplate template) throws SQLException {
		if (template.getJndiName().toUpperCase().equals(dwhAlias.toUpperCase())){
			dwhConfigured  = true;
		}

	}

	/**
	 * Clears dwhConfigured when the removed name is the DWH alias, ignoring case.
	 */
	private void postDatasourceRemove(Connection conn, String name) throws SQLException {
		if (name.toUpperCase().equals(dwhAlias.toUpperCase())){
			dwhConfigured  = false;
		}
	}

	/**
	 * Requires a non-empty list whose tables all share one schema name, which then serves as the
	 * data source. A regex built from the tables is passed as the fifth procedure argument, with
	 * table cardinalities on, network statistics off and no restriction to tables without
	 * statistics.
	 */
	public Long createGatherStatisticsJob(List<Table> tables, boolean gatherColumnStatistics) throws BackEndException{
		if (tables.isEmpty()){
			throw new BackEndException("Not tables provided");
		}
		String datasource = tables.get(0).getSchemaName();

		for (Table table: tables){
			if (!datasource.equals(table.getSchemaName())){
				throw new BackEndException("Can't gather statistics for the tables from different data sources.");
			}
		}

		return createGatherStatisticsJob(datasource, true, gatherColumnStatistics, false, new GatherStatisticsHelper().createIncludeTablesRegex(tables), false);
	}

	/**
	 * Wraps the single name in a list and delegates.
	 */
	public void deleteStatistics(String resource) throws BackEndException{
		this.deleteStatistics(Arrays.asList(resource));
	}

	/**
	 * Uses one connection for every name, then fires a single structure event with a false flag.
	 * An SQLException stops the loop, so names already processed stay deleted and no event fires.
	 */
	public void deleteStatistics(List<String> resources) throws BackEndException{
		CallableStatement proc = null;
		Connection conn = null;
		try {

			conn = this.ds.getConnection();
			for (String resource: resources){
				proc = conn.prepareCall("{ call SYSADMIN.deleteStatistics (?) }");
				proc.setString(1, resource);
				proc.execute();
				// The procedure is run once per resource through execute. Only the statement from
				// the last iteration is closed in finally.
			}
			listeners.onStructureChanged(false);
		} catch (SQLException ex) {
			throw new BackEndException("Can`t delete statistics.", ex);
		} finally {
			JDBCUtils.safeClose(proc, conn);
		}

	}

	/**
	 * Positional argument order must match the procedure signature.
	 */
	public Long createGatherStatisticsJob(String datasource, boolean gatherTableCardinalities, boolean gatherColumnCardinalities, boolean gatherNetworkStats, String excludeTables, boolean gatherForOnlyTablesWithoutStats) throws BackEndException {
		CallableStatement proc = null;
		Connection conn = null;
		try {
			conn = this.ds.getConnection();

			proc = conn.prepareCall("{ call SYSADMIN.CreateGatherStatisticsJob (?, ?, ?, ?, ?, ?) }");
			proc.setString(1, datasource);
			proc.setBoolean(2, gatherTableCardinalities);
			proc.setBoolean(3, gatherColumnCardinalities);
			proc.setBoolean(4, gatherNetworkStats);
			proc.setString(5, excludeTables);
			proc.setBoolean(6, gatherForOnlyTablesWithoutStats);

			proc.registerOutParameter("jobID", Types.BIGINT);
			proc.execute();
			// The job id is the procedure's jobID out value, registered and read by name.
			return proc.getLong("jobID");
		} catch (SQLException ex) {
			throw new BackEndException(
					"Can`t create job to gather data source statistics.", ex);
		} finally {
			JDBCUtils.safeClose(proc);
			JDBCUtils.safeClose(conn);
		}
	}

	/**
	 * Cached value, changed only by updateDWHAlias.
	 */
	public String getDwhAlias() {
		return this.dwhAlias;
	}

	/**
	 * Returns every name in SYSADMIN.DataSources in result order; an empty table gives an empty
	 * list.
	 */
	public List<String> getDynamicDataSourceNames() throws BackEndException {
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		List<String> names = new ArrayList<String>();
		try {
			conn = this.ds.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery("SELECT name FROM SYSADMIN.DataSources");
			while(rs.next()){
				names.add(rs.getString("name"));
			}
			return names;
		} catch (SQLException ex) {
			throw new BackEndException("Can`t retrieve the list of dynamic data sources.", ex);
		} finally {
			JDBCUtils.safeClose(rs, st, conn);
		}
	}

	/**
	 * dwhChanged starts as true, so when the refresh fails, listeners are still told in finally
	 * that the DWH may have changed, and the error is rethrown wrapped. After a successful refresh
	 * the alias is reloaded, and the flag records whether it changed.
	 */
	public void refreshAllMetadata() throws BackEndException {
		CallableStatement proc = null;
		Connection conn = null;
		boolean dwhChanged = true;
		try {
			conn = this.ds.getConnection();

			proc = conn.prepareCall("{ call SYSADMIN.refreshAllDataSources() }");
			proc.execute();

			dwhChanged = updateDWHAlias(conn);
		} catch (SQLException ex) {
			throw new BackEndException("Can`t refresh metadata for all the data sources.", ex);
		} finally {
			this.listeners.onStructureChanged(dwhChanged);
			JDBCUtils.safeClose(proc);
			JDBCUtils.safeClose(conn);
		}
	}

	/**
	 * Follows the same pattern, but the event differs: an alias change or a failure produces a
	 * full structure event, otherwise only a REFRESH event for this data source is sent.
	 */
	public void refreshDatasourceMetadata(String datasourceName) throws BackEndException {
		CallableStatement proc = null;
		Connection conn = null;
		boolean dwhChanged = true;
		try {
			conn = this.ds.getConnection();

			proc = conn.prepareCall("{ call SYSADMIN.refreshDataSource(?) }");
			proc.setString(1, datasourceName);
			proc.execute();

			dwhChanged = updateDWHAlias(conn);
		} catch (SQLException ex) {
			throw new BackEndException("Can`t refresh metadata for the " + datasourceName + " data source", ex);
		} finally {
			if (dwhChanged) {
				this.listeners.onStructureChanged(true);
			}
			else
			{
				this.listeners.onSchemaChanged(datasourceName, IDataSourceStructureListener.Action.REFRESH);
			}
			JDBCUtils.safeClose(proc);
			JDBCUtils.safeClose(conn);
		}
	}

	/**
	 * Reloads the alias, fires a structure event only when it changed, and returns whether it
	 * changed.
	 */
	public boolean refreshDwhAlias() throws BackEndException {
		Connection conn = null;
		try {
			conn = this.ds.getConnection();
			boolean updateDWHAlias = updateDWHAlias(conn);
			if (updateDWHAlias) {
				this.listeners.onStructureChanged(true);
			}
			return updateDWHAlias;
		} catch (SQLException ex) {
			throw new BackEndException("Can`t update Analytical Storage alias name", ex);
		} finally {
			JDBCUtils.safeClose(conn);
		}
	}

	/**
	 * The alias is reloaded before the refresh so that the procedure receives the current name.
	 * updateDWHAlias opens its own connection, so the null conn passed to it is not used there.
	 */
	public void refreshDwhMetadata() throws BackEndException {
		CallableStatement proc = null;
		Connection conn = null;
		boolean dwhAliasChanged = true;
		try {
			dwhAliasChanged = updateDWHAlias(conn);
			conn = this.ds.getConnection();

			proc = conn.prepareCall("{ call SYSADMIN.refreshDataSource(?) }");
			proc.setString(1, this.dwhAlias);
			proc.execute();

		} catch(SQLException ex) {
			// If the alias had changed and the server reports that the data source does not exist,
			// the error is swallowed and the method returns; finally still fires the structure
			// event.
			if(dwhAliasChanged && ex.getMessage().contains("data source doesn't exist"))
				return;
			throw new BackEndException("Can`t refresh Analytical Storage metadata", ex);
		} finally {
			this.listeners.onStructureChanged(dwhAliasChanged);
			JDBCUtils.safeClose(proc);
			JDBCUtils.safeClose(conn);
		}

	}

	/**
	 * Removes the data source and its connection and fires a DELETE event.
	 */
	public void removeDatasource(String jndiName) throws BackEndException {
		removeDatasourceInternal(jndiName, true);
	}

	/**
	 * Performs the same removal without a schema event.
	 */
	public void removeDwhDatasource(String jndiName) throws BackEndException {
		removeDatasourceInternal(jndiName, false);
	}

	/**
	 * Removes the data source before its connection, the reverse of creation, on one connection. A
	 * failure part-way is not undone: if removeDataSource succeeds and removeConnection fails, the
	 * data source stays removed and BackEndException is thrown.
	 */
	private void removeDatasourceInternal(String jndiName, boolean notifyStructureChanged) throws BackEndException {
		Connection rollbackConn = null;
		CallableStatement rollbackProc = null;
		CallableStatement rollbackProc2 = null;
		try {
			rollbackConn = this.ds.getConnection();
			rollbackProc = rollbackConn.prepareCall("{ call SYSADMIN.removeDataSource(?) }");
			rollbackProc.setString(1, jndiName);
			rollbackProc.execute();
			rollbackProc2 = rollbackConn.prepareCall("{ call SYSADMIN.removeConnection(?) } ");
			rollbackProc2.setString(1, jndiName);
			rollbackProc2.execute();
			postDatasourceRemove(rollbackConn, jndiName);
			if (notifyStructureChanged){
				this.listeners.onSchemaChanged(jndiName, IDataSourceStructureListener.Action.DELETE);
			}
		} catch (SQLException ee) {
			throw new BackEndException("Can`t remove a data source connection", ee);
		} finally {
			JDBCUtils.safeClose(rollbackProc);
			JDBCUtils.safeClose(rollbackProc2);
			JDBCUtils.safeClose(rollbackConn);
		}
	}

	/**
	 * Points the cached DWH alias at the given schema in the source; the cached alias itself is
	 * not reloaded here.
	 */
	public void setDwhDataSourceSchema(String dwhSchemaName) throws BackEndException {
		CallableStatement proc = null;
		Connection conn = null;
		try {
			conn = this.ds.getConnection();

			proc = conn.prepareCall("{ call SYSADMIN.setCurrentDWH(?,?) }");
			proc.setString(1, this.dwhAlias);
			proc.setString(2, dwhSchemaName);
			proc.execute();
		} catch (SQLException ex) {
			throw new BackEndException("Can`t" +
					" update Analytical Storage settings. CData Virtuality Server may operate improperly, please contact support.", ex);
		} finally {
			JDBCUtils.safeClose(proc);
			JDBCUtils.safeClose(conn);
		}
	}

	/**
	 * Fills in the template's derived properties, encrypting changed hidden ones, then passes
	 * connection and translator settings to the server's test procedure; model properties are not
	 * part of this call. Any SQLException is converted by BackEndException.wrap.
	 */
	public void testConnection(DatasourceTemplate template,
			Schema schema, Set<String> changedProps, SchemaPropertiesParser parser) throws BackEndException {
		initExcryptedProperties(template, schema, changedProps, parser);
		CallableStatement proc = null;
		Connection conn = null;
		try {
			conn = this.ds.getConnection();

			proc = conn.prepareCall(
					"{ call SYSADMIN.testConnection(?, ?, ?, ?, ?, ?) }");
			proc.setString(1, template.getJbossCliTemplateName());
			proc.setString(2, template.getConnectionOrResourceAdapterProperties());
			proc.setString(3, template.getTranslatorName());
			proc.setString(4, template.getTranslatorProperties());
			proc.setString(5, template.getEncryptedProperties());
			proc.setString(6, template.getEncryptedTranslatorProperties());
			proc.execute();

		} catch (SQLException e) {
			throw BackEndException.wrap(e);
		}
		finally {
			JDBCUtils.safeClose(proc);
			JDBCUtils.safeClose(conn);
		}


	}

	/**
	 * Protected, so only subclasses and classes in this package can register listeners.
	 */
	protected void addListener(IDataSourceStructureListener l) {
		this.listeners.add(l);
	}

	/**
	 * Reads the DWH name from the first row of getCurrentDWH, then checks whether a data source
	 * with that name exists, comparing in upper case, and stores both results. Returns true when
	 * the name differs from the previous value, so the first call, where the previous value is
	 * null, returns true. Opens its own connection in place of the argument and closes it in
	 * finally.
	 */
	private boolean updateDWHAlias(Connection conn) throws BackEndException {
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = this.ds.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM (CALL SYSADMIN.getCurrentDWH()) a");
			rs.next();
			String oldDwhAlias = this.dwhAlias;
			this.dwhAlias = rs.getString("nameInDv");

			JDBCUtils.safeClose(rs);
			// The first result set is closed before the statement is reused for this second query.
			rs = st.executeQuery("SELECT * FROM SYSADMIN.DataSources where SYS.upper(name)="+JDBCUtils.toSqlString(dwhAlias.toUpperCase()));
			this.dwhConfigured = rs.next();

			return !this.dwhAlias.equals(oldDwhAlias);
		} catch (SQLException ex) {
			throw new BackEndException("Unable to initialize DWH settings. Try reconnecting to the server.", ex);
		} finally {
			JDBCUtils.safeClose(rs, st, conn);
		}

	}

	/**
	 * Asks the server to encrypt the value with a one-row ENCRYPT query on a new connection,
	 * quoting the literal through JDBCUtils.toSqlString.
	 */
	private String encrypt(String value) throws BackEndException {
		Statement st = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = this.ds.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery(String.format("SELECT ENCRYPT(%s)", JDBCUtils.toSqlString(value)));
			rs.next();
			return rs.getString(1);
		} catch (SQLException e) {
			throw BackEndException.wrap(e);
		}
		finally {
			JDBCUtils.safeClose(rs, st, conn);
		}
	}

	/**
	 * Compares in upper case, so sys, SYS and Sys all match; null returns false.
	 */
	public static boolean isSystemName(String name) {
		if(name != null) {
			name = name.toUpperCase();
			boolean isPgCatalog = name.equals(PG_CATALOG_NAME.toUpperCase());
			boolean isSys = name.equals(SYS_NAME.toUpperCase());
			boolean isSysAdmin = name.equals(SYSADMIN_NAME.toUpperCase());
			boolean isSysAdminVdb = name.equals(SYSADMIN_VDB_NAME.toUpperCase());
			boolean isSyslog = name.equals(SYSLOG_NAME.toUpperCase());
			boolean isUtils = name.equals(UTILS_NAME.toUpperCase());
			boolean isInformationSchema = name.equals(INFORMATION_SCHEMA_NAME.toUpperCase());
			if(isPgCatalog || isSys || isSysAdmin || isSysAdminVdb || isSyslog || isUtils || isInformationSchema) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reflects the last check made by updateDWHAlias, or the last add or remove of the DWH name.
	 */
	public boolean isDWHConfigured() {
		return dwhConfigured;
	}

}
