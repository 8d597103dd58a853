/*
 * Reads roles, users and permissions through the ISqlFacade queries on one Connection and turns
 * each kept row into UserWriter calls, so the output recreates them on another server. listRoles
 * and listUsers supply the lists that export and exportPermissions then filter each query row
 * against. Before anything else, export checks the auth mechanism, and for LDAP it writes only
 * per-role temp-table flags and user limits. The built-in roles in sysRoles are never added as
 * roles nor have their permission rows copied, and the two sysUsers get only a password change and
 * login flag. Names ending in @SSO are special: SSO roles are skipped, and SSO users are not
 * imported but get roles and limits.
 */
package com.tellenia.dv.export.user;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class UserExporter {
	private static Logger log = Logger.getLogger(UserExporter.class.getName());
	private static final String ADMIN_USER = "admin";
	private static final String BACKUP_USER = "internal-backup";
	private static final String ADMIN_ROLE = "admin-role";
	private static final String SUPER_ADMIN_ROLE = "super-admin-role";
	private static final String CONNECT_ROLE = "connect-dv-role";
	private static final String EXPORT_ROLE = "export-dv-role";
	private static final String ODATA_ROLE = "odata-role";
	private static final String DV_DEVELOPER_ROLE = "dv-developer-role";
	private static final String BUSINESS_USER_ROLE = "business-user-role";
	private static final String SQL_USER_ROLE = "sql-user-role";
	private static final String SQL_DEVELOPER_ROLE = "sql-developer-role";
	private static final String DATA_SOURCE_ADMIN_ROLE = "data-source-admin-role";
	private static final String SSO_POSTFIX = "@SSO";

	/**
	 * Fixed-size list from Arrays.asList, so add or remove would throw
	 * UnsupportedOperationException.
	 */
	public static final List<String> sysUsers = Arrays.asList(ADMIN_USER, BACKUP_USER);
	/**
	 * Ten built-in roles, filled once in the static block; each role, permission and user path
	 * checks membership here before writing.
	 */
	private static final List<String> sysRoles = new ArrayList<String>();
	static {
		sysRoles.add(ADMIN_ROLE);
		sysRoles.add(CONNECT_ROLE);
		sysRoles.add(EXPORT_ROLE);
		sysRoles.add(SUPER_ADMIN_ROLE);
		sysRoles.add(ODATA_ROLE);
		sysRoles.add(DV_DEVELOPER_ROLE);
		sysRoles.add(BUSINESS_USER_ROLE);
		sysRoles.add(SQL_USER_ROLE);
		sysRoles.add(SQL_DEVELOPER_ROLE);
		sysRoles.add(DATA_SOURCE_ADMIN_ROLE);
	}

	private Connection conn;
	private ISqlFacade sql;
	private UserWriter writer;

	public UserExporter(Connection conn, ISqlFacade sql, UserWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
	}

	/**
	 * Both lists empty writes nothing and skips the auth query. Outside LDAP the header comes from
	 * here when roles are written; otherwise exportUsers prints it just before its first written
	 * user, so an export that matches no users has no header.
	 */
	public void export(final List<RoleDefinition> roles, List<String> users) throws SQLException {
		if (roles.isEmpty() && users.isEmpty()) {
			return;
		}

		if (!getAuthMechanism().equals("ldap")) {
			// With addRoleSsoPostfix true, roles ["sales"] give shouldExportRoles false, so no
			// roles are written and exportUsers is told to print the header itself.
			boolean shouldExportRoles = !roles.isEmpty() && !sql.addRoleSsoPostfix();
			if (shouldExportRoles) {
				writer.printHeader();

				exportRoles(roles);
			}
			exportUsers(roles, users, !shouldExportRoles);
		} else {
			// The LDAP branch ignores both lists and writes whatever rows the LDAP and user-limit
			// queries return.
			writer.printHeader();
			exportLdapAllowCreateTempTales();
			exportUserLimits();
		}
	}

	public void exportPermissions(final List<RoleDefinition> roles) throws SQLException {
		if (roles.isEmpty()) {
			return;
		}

		writer.printPermissionsHeader();

		ExportJDBCUtils.executeQuery(conn, sql.getPermissions(), new IRowProcessor()  {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String role =  rs.getString("role");
				if (!roleInList(role, roles) || sysRoles.contains(role)) {
					return;
				}

				if (sql.addRoleSsoPostfix() && !isSso(role)) {
					role += SSO_POSTFIX;
				}

				String mappedToRole = rs.getString("mappedToRole");
				// A row with mappedToRole set yields only a role mapping; its resource and
				// permission columns are dropped.
				if (mappedToRole != null) {
					writer.printSetPermissionMapToRole(role, mappedToRole);
				} else {
					writer.printSetPermissions(role, rs.getString("resource"), rs.getString("permission"),
							rs.getString("condition"), rs.getString("isConstraint"), rs.getString("mask"),
							rs.getString("maskOrder"), mappedToRole);
				}
			}
		});
		if (sql.addRoleSsoPostfix()) {
			for (String role : sysRoles) {
				writer.printSetPermissionMapToRole(role + SSO_POSTFIX, role);
			}
		}

		writer.printNewline();
	}

	public void exportPermissions(final Map<String, List<String>> roleResources) throws SQLException {
		if (roleResources.isEmpty()) {
			return;
		}

		writer.printPermissionsHeader();

		ExportJDBCUtils.executeQuery(conn, sql.getPermissions(), new IRowProcessor()  {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String role =  rs.getString("role");
				if (!roleResources.containsKey(role) || sysRoles.contains(role)) {
					return;
				}
				List<String> resources = roleResources.get(role);
				String resource = rs.getString("resource");
				if (!resources.contains(resource)) {
					return;
				}
				String mappedToRole = rs.getString("mappedToRole");
				if (mappedToRole != null) {
					writer.printSetPermissionMapToRole(role, mappedToRole);
				} else {
					writer.printSetPermissions(role, rs.getString("resource"), rs.getString("permission"),
							rs.getString("condition"), rs.getString("isConstraint"), rs.getString("mask"),
							rs.getString("maskOrder"), mappedToRole);
				}
			}
		});

		writer.printNewline();
	}

	private void exportRoles(List<RoleDefinition> roles) throws SQLException {
		if (roles.isEmpty()) return;

		Collections.sort(roles);
		for (RoleDefinition role : roles) {
			if (sysRoles.contains(role.name) || isSso(role.name)) {
				continue;
			}
			writer.printAddRole(role);
		}
		writer.printNewline();
	}

	private void exportUsers(final List<RoleDefinition> exportedRoles, final List<String> usersToExport,
			boolean printHeader) throws SQLException {
		if (usersToExport.isEmpty()) return;

		// The AtomicBoolean gives the lambda a mutable flag, and getAndSet(false) prints the
		// header at most once, before the first written user.
		final AtomicBoolean shouldPrintHeader = new AtomicBoolean(printHeader);
		ExportJDBCUtils.executeQuery(conn, sql.getUsers(), rs -> {
			// These columns are read before the name filter, so every row is read in full.
			String userName = rs.getString("name");
			String encryptedPwd = rs.getString("encryptedPwd");
			boolean loginAllowed = rs.getBoolean("loginAllowed");
			int concurrentQueries = rs.getInt("concurrentQueries");
			int maxQueryTime = rs.getInt("maxQueryTime");
			int maxRows = rs.getInt("maxRows");

			if (!usersToExport.contains(userName)) {
				return;
			}

			// Built-in users get no importUser or role statements, only their password and, when
			// disabled, their login flag.
			if (sysUsers.contains(userName)) { // sysuser
				if (shouldPrintHeader.getAndSet(false)) {
					writer.printHeader();
				}
				writer.printChangeUserPwd(userName, encryptedPwd);
				pringAllowUserLogin(userName, loginAllowed);
				writer.printNewline();
				return;
			}

			List<String> userRoles = new ArrayList<>();
			// "sales, b@SSO, ,admin-role" yields [sales, admin-role] when sales was exported. Any
			// role that is neither built-in nor exported throws, which stops the whole query.
			for (String roleName: rs.getString("roles").split(",")) {
				roleName = roleName.trim();
				if (isSso(roleName)) {
					continue;
				} else if (roleName.isEmpty()) {
					continue;
				} else  if (!sysRoles.contains(roleName) && !roleInList(roleName, exportedRoles)) {
					throw new SQLException(String.format("Can't export user '%s', because it's role '%s' is not exported.", userName, roleName));
				}
				userRoles.add(roleName);
			}

			if (shouldPrintHeader.getAndSet(false)) {
				writer.printHeader();
			}

			if (!userRoles.isEmpty()) {
				// The first role goes into importUser, which takes one role_name; each remaining
				// role gets its own addUserRole.
				String firstRole = userRoles.remove(0);
				if (!isSso(userName)) {
					writer.printImportUser(userName, firstRole, encryptedPwd, concurrentQueries, maxQueryTime, maxRows);
				} else {
					writer.printAddUserRole(userName, firstRole);
					printSetUserLimits(userName, concurrentQueries, maxQueryTime, maxRows);
				}
				for (String roleName : userRoles) {
					writer.printAddUserRole(userName, roleName);
				}
				pringAllowUserLogin(userName, loginAllowed);
				writer.printNewline();
			} else {
				// A non-SSO user without roles is not created; the output gets a comment and the
				// log a warning.
				if (!isSso(userName)) {
					writer.printSkippedUserWarn(userName);
					log.warning(String.format("Can't export user '%s', it has no roles", userName));
					writer.printNewline();
				} else {
					// An SSO user without roles still keeps its limits and login flag, with no
					// trailing newline.
					printSetUserLimits(userName, concurrentQueries, maxQueryTime, maxRows);
					pringAllowUserLogin(userName, loginAllowed);
				}
			}
		});
	}

	/**
	 * Leaves out built-in roles; SSO-named roles stay in the list and are filtered later by
	 * exportRoles.
	 */
	public List<RoleDefinition> listRoles() throws SQLException {
		List<RoleDefinition> roles = new ArrayList<RoleDefinition>();
		ExportJDBCUtils.executeQuery(conn, sql.getRoles(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String roleName = rs.getString("name");
				if (sysRoles.contains(roleName)) return;

				roles.add(new RoleDefinition(roleName, rs.getBoolean("allowCreateTempTables")));
			}
		});

		return roles;
	}

	/**
	 * Unlike listRoles this keeps the built-in users, which exportUsers handles separately.
	 */
	public List<String> listUsers() throws SQLException {
		List<String> users = ExportJDBCUtils.listQueryStringRows(conn, sql.getUsers(), "name");
		return users;
	}

	private boolean roleInList(String role, List<RoleDefinition> roleList) {
		for(RoleDefinition roleDef : roleList) {
			if(roleDef.name.equals(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes one statement per LDAP row for any role, built-in included, then a newline.
	 */
	private void exportLdapAllowCreateTempTales() throws SQLException {
		ExportJDBCUtils.executeQuery(conn, sql.getLdapAllowCreateTempTables(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String role = rs.getString("role");
				// getBoolean returns a primitive, false for SQL NULL, so the boxed value is never
				// null.
				Boolean allowCreateTempTables = rs.getBoolean("allowCreateTempTables");
				writer.printLdapAllowCreateTempTables(role, allowCreateTempTables);
			}
		});
		writer.printNewline();
	}

	private void exportUserLimits() throws SQLException {
		// Goes through printSetUserLimits, so blank names and all-(-1) rows are dropped; no
		// newline follows.
		ExportJDBCUtils.executeQuery(conn, sql.getUserLimits(), (rs) -> {
			printSetUserLimits(rs.getString("name"), rs.getInt("concurrentQueries"), rs.getInt("maxQueryTime"),
					rs.getInt("maxRows"));
		});
	}

	private void printSetUserLimits(String userName, int concurrentQueries, int maxQueryTime, int maxRows) {
		// && binds tighter than ||: the call is skipped for a null or blank name, or when all
		// three limits are -1, while (5, -1, -1) is still written.
		if (userName == null || userName.isBlank()
				|| concurrentQueries == -1 && maxQueryTime == -1 && maxRows == -1) {
			return;
		}
			writer.printSetUserLimits(userName, concurrentQueries, maxQueryTime, maxRows);
	}

	/**
	 * Only a disabled login produces a statement; an allowed one writes nothing.
	 */
	private void pringAllowUserLogin(String userName, boolean loginAllowed) {
		if (!loginAllowed) {
			writer.pringAllowUserLogin(userName, loginAllowed);
		}
	}

	/**
	 * Appends the column of every returned row; with no rows the result does not equal "ldap" and
	 * export takes the non-LDAP branch.
	 */
	private String getAuthMechanism() throws SQLException {
		final StringBuilder authMechanism = new StringBuilder("");
		ExportJDBCUtils.executeQuery(conn, sql.getAuthMechanism(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				authMechanism.append(rs.getString("authMechanism"));
			}
		});
		return authMechanism.toString();
	}

	/**
	 * A null name counts as not SSO.
	 */
	private boolean isSso(String name) {
		return name != null && name.endsWith(SSO_POSTFIX);
	}
}
