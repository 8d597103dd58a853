/*
 * Turns export items into SYSADMIN procedure calls through AbstractWriter: each print method
 * formats one EXEC statement with named arguments via printFormatStatement, and headers go out via
 * printComment. String arguments are quoted with ExportJDBCUtils.toSqlString, while isConstraint
 * and maskOrder go through toSqlVal. Every statement except importUser ends with OPTION $NOFAIL.
 */
package com.tellenia.dv.export.user;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class UserWriter extends AbstractWriter {
	public UserWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printHeader() {
		printComment("Exported Roles and Users");
	}

	public void printPermissionsHeader() {
		printComment("Exported Permissions");
	}

	public void printAddRole(RoleDefinition role) {
		// The name is quoted, but the flag is written bare as true or false by %b.
		printFormatStatement("EXEC SYSADMIN.addRole(\"name\" => %s, \"allowCreateTempTables\"  => %b) OPTION $NOFAIL", ExportJDBCUtils.toSqlString(role.name), role.allowTempTables);
	}

	public void printSkippedUserWarn(String userName) {
		// Same text as the warning UserExporter logs, so the output comment and the log match.
		String comment = String.format("Can't export user '%s', it has no roles", userName);
		printComment(comment);
	}

	public void printImportUser(String userName, String roleName, String encryptedPwd, int concurrentQueries, int maxQueryTime, int maxRows) {
		// Creates the user with one role, its encrypted password and its limits in a single call;
		// unlike the others it carries no OPTION $NOFAIL.
		printFormatStatement("EXEC SYSADMIN.importUser(\"name\" => %s, \"encryptedPwd\" => %s, \"role_name\" => %s, \"concurrentQueries\" => %d, \"maxQueryTime\" => %d, \"maxRows\" => %d)",
				ExportJDBCUtils.toSqlString(userName),
				ExportJDBCUtils.toSqlString(encryptedPwd), ExportJDBCUtils.toSqlString(roleName),
				concurrentQueries, maxQueryTime, maxRows);
	}

	public void printAddUserRole(String userName, String roleName) {
		printFormatStatement("EXEC SYSADMIN.addUserRole(\"user_name\" => %s, \"role_name\" => %s) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(userName), ExportJDBCUtils.toSqlString(roleName));
	}

	public void printSetPermissions(String roleName, String resource, String permissionString, String condition, String isConstraint, String mask, String maskOrder, String mapToRole) {
		// Eight named arguments in fixed order; isConstraint and maskOrder use toSqlVal instead of
		// toSqlString.
		printFormatStatement("EXEC SYSADMIN.setPermissions(\"role_name\" => %s, " +
				"\"resourceName\" => %s, \"permissions\" => %s, \"condition\" => %s, \"isConstraint\" => %s," +
				" \"mask\" => %s, \"maskOrder\" => %s, \"mapToRole\" => %s) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(roleName),
				ExportJDBCUtils.toSqlString(resource),
				ExportJDBCUtils.toSqlString(permissionString),
				ExportJDBCUtils.toSqlString(condition),
				ExportJDBCUtils.toSqlVal(isConstraint),
				ExportJDBCUtils.toSqlString(mask),
				ExportJDBCUtils.toSqlVal(maskOrder),
				ExportJDBCUtils.toSqlString(mapToRole));
	}

	public void printSetPermissionMapToRole(String roleName, String mapToRole) {
		// Short form of setPermissions carrying only role_name and mapToRole, used for mapping
		// rows.
		printFormatStatement("EXEC SYSADMIN.setPermissions(\"role_name\" => %s, \"mapToRole\" => %s) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(roleName),
				ExportJDBCUtils.toSqlString(mapToRole));
	}

	public void printLdapAllowCreateTempTables(String role, Boolean allowCreateTempTable) {
		// Under %b a null Boolean would print as false.
		printFormatStatement("EXEC SYSADMIN.setAllowCreateTempTables(\"role_name\" => %s, \"allow\" => %b) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(role), allowCreateTempTable);
	}

	/**
	 * The values are passed to printFormatStatement as arguments, so a "%" in the quoted name
	 * is written as is.
	 */
	public void pringAllowUserLogin(String userName, boolean isLoginAllowed) {
		printFormatStatement("EXEC SYSADMIN.allowUserLogin(\"name\" => %s, \"loginAllowed\" => %b) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(userName), isLoginAllowed);
	}

	public void printChangeUserPwd(String userName, String encryptedPwd) {
		// Passes on the encrypted value read from the source; nothing is hashed here.
		printFormatStatement("EXEC SYSADMIN.changeUserPwd(\"name\" => %s, \"encryptedPwd\" => %s) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(userName), ExportJDBCUtils.toSqlString(encryptedPwd));
	}

	public void printSetUserLimits(String userName, int concurrentQueries, int maxQueryTime, int maxRows) {
		// All three limits go out as %d integers, so a -1 appears when only some limits are set.
		printFormatStatement("EXEC SYSADMIN.setUserLimits(\"name\" => %s, \"concurrentQueries\" => %d, \"maxQueryTime\" => %d, \"maxRows\" => %d) OPTION $NOFAIL",
				ExportJDBCUtils.toSqlString(userName), concurrentQueries, maxQueryTime, maxRows);
	}
}
