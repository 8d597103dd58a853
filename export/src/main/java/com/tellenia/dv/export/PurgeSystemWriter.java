/*
 * Prints one procedural block that empties the server of connections, data sources, views,
 * procedures, functions, deletable virtual schemas, schedules, recommended optimizations,
 * deletable jobs, users, roles, log history, published data shop entries, SSH tunnels and
 * credentials, and extra queue handlers. It is preceded by a comment header and a hint to set the
 * statement separator before running it.
 */
package com.tellenia.dv.export;

import com.tellenia.dv.export.utils.AbstractWriter;

public class PurgeSystemWriter extends AbstractWriter {

	public PurgeSystemWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}

	public void printPurgeSystemData() {
		printComment("CData Virtuality purged objects");
		printComment("Please set statement separator to " + getSeparator().trim() + " before purging");
		// Schedules are deleted before the deletable scheduler jobs, and schedules whose job type
		// is 'performance' are kept. Users and roles created by 'system' stay, as do the default,
		// system and service queue handlers and the '<total>' row. Views, procedures and functions
		// are dropped by name through EXECUTE IMMEDIATE with the name double-quoted and IF EXISTS,
		// so an already-removed object does not raise an error. The five SYSLOG clear calls run
		// once in a nested block rather than in a loop.
		printStatement("BEGIN\n" + 
				"	LOOP ON (SELECT name FROM \"SYSADMIN.Connections\") AS x\n" + 
				"	BEGIN\n" + 
				"		CALL \"SYSADMIN.removeConnection\"(\"name\" => x.name);\n" + 
				"	END\n" + 
				"	LOOP ON (SELECT name FROM \"SYSADMIN.DataSources\") AS x\n" + 
				"	BEGIN\n" + 
				"		CALL \"SYSADMIN.removeDataSource\"(\"name\" => x.name);\n" + 
				"	END\n" + 
				"\n" + 
				"	LOOP ON (SELECT name from \"SYSADMIN.ViewDefinitions\") AS x\n" + 
				"	BEGIN\n" + 
				"		EXECUTE IMMEDIATE 'DROP VIEW IF EXISTS \"' || x.name || '\"';\n" + 
				"	END\n" + 
				"\n" + 
				"	LOOP ON (SELECT name from \"SYSADMIN.ProcDefinitions\") AS x\n" + 
				"	BEGIN\n" + 
				"		EXECUTE IMMEDIATE 'DROP PROCEDURE IF EXISTS \"' || x.name || '\"';\n" + 
				"	END\n" + 
				"\n" + 
				"	LOOP ON (SELECT name from \"SYSADMIN.FunctionDefinitions\") AS x\n" + 
				"	BEGIN\n" + 
				"		EXECUTE IMMEDIATE 'DROP FUNCTION IF EXISTS \"' || x.name || '\"';\n" + 
				"	END\n" + 
				"\n" + 
				"	LOOP ON (SELECT id from \"SYSADMIN.VirtualSchemas\" WHERE deletable = true) AS x\n" + 
				"	BEGIN\n" + 
				"		EXEC \"SYSADMIN.dropVirtualSchema\"(\"id\" => x.id);\n" + 
				"	END\n" + 
				"\n" + 
				"	LOOP ON (\n" + 
				"		SELECT s.id\n" +
				"		FROM SYSADMIN.Schedules s\n" + 
				"		JOIN \"SYSADMIN.ScheduleJobs\" j ON s.jobId = j.id\n" + 
				"		WHERE j.jobType NOT IN ('performance')\n" + 
				"	) AS x\n" + 
				"	BEGIN\n" +
				"		EXEC SYSADMIN.deleteSchedule(x.id);\n" +
				"	END\n" + 
				"\n" + 
				"	LOOP ON (SELECT * FROM \"SYSADMIN.RecommendedOptimizations\") AS x" +
				"	BEGIN\n" +
				"		EXEC SYSADMIN.deleteOptimization(x.id);\n" +
				"	END\n" +
				"\n" +
				"	LOOP ON (SELECT id FROM SYSADMIN.ScheduleJobs WHERE deletable = true) AS x\n" +
				"	BEGIN\n" +
				"		EXEC SYSADMIN.deleteSchedulerJob(x.id);\n" +
				"	END\n" +
				"\n" +
				"	LOOP ON (SELECT name FROM SYSADMIN.Users WHERE creator <> 'system') AS x\n" + 
				"	BEGIN\n" + 
				"		EXEC SYSADMIN.deleteUser(x.name);\n" + 
				"	END\n" + 
				"\n" +
				"	LOOP ON (SELECT name FROM SYSADMIN.Roles WHERE creator <> 'system') AS x\n" + 
				"	BEGIN\n" + 
				"		EXEC SYSADMIN.deleteRole(x.name);\n" + 
				"	END\n" +
				"	BEGIN\n" +
				"		EXEC \"SYSLOG.clearHistory\"();\n" +
				"		EXEC \"SYSLOG.clearFinishedJobLogs\"();\n" +
				"		EXEC \"SYSLOG.clearJobLogs\"();\n" +
				"		EXEC \"SYSLOG.clearPerformanceLogs\"();\n" +
				"		EXEC \"SYSLOG.clearQueryLogs\"();\n" +
				"	END\n" +
				"\n" +
				"	LOOP ON (SELECT name, schemaName FROM \"SYSADMIN.WebBusinessDataShopPublished\") AS x\n" +
				"	BEGIN\n" +
				"		CALL \"SYSADMIN.webBusinessDataShopUnpublish\"(\"name\" => x.schemaName || '.' || x.name);\n" +
				"	END\n" +
				"\n" +
				"	LOOP ON (SELECT name FROM \"SYSADMIN_VDB.SSHTunnel\") AS x\n" +
				"	BEGIN\n" +
				"		CALL \"SYSADMIN_VDB.removeSSHTunnel\"(\"name\" => x.name);\n" +
				"	END\n" +
				"\n" +
				"	LOOP ON (SELECT id FROM \"SYSADMIN_VDB.SSHCredentials\") AS x\n" +
				"	BEGIN\n" +
				"		CALL \"SYSADMIN_VDB.removeSSHKeyPair\"(\"id\" => x.id);\n" +
				"	END\n" +
				"	LOOP ON (SELECT queueHandler FROM SYSADMIN.JobQueueStats WHERE queueHandler NOT IN ('default', 'system', 'service', '<total>')) AS x\n" +
				"	BEGIN\n" +
				"		CALL SYSADMIN.dropQueueHandler(\"queueHandler\" => x.queueHandler);\n" +
				"	END\n" +
				"END");
		// A blank line follows the block so later output starts apart from it.
		printNewline();
	}
}
