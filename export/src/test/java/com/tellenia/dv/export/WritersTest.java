package com.tellenia.dv.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.export.attr.AttrWriter;
import com.tellenia.dv.export.job.FullOptimizationWriter;
import com.tellenia.dv.export.job.JobWriter;
import com.tellenia.dv.export.job.MatTableDefinition;
import com.tellenia.dv.export.job.OptimizationAndJobWriter;
import com.tellenia.dv.export.system.SshKeyPair;
import com.tellenia.dv.export.system.SshKeyPairWriter;
import com.tellenia.dv.export.system.SshTunnel;
import com.tellenia.dv.export.system.SshTunnelExporter;
import com.tellenia.dv.export.system.SshTunnelWriter;
import com.tellenia.dv.export.user.UserWriter;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The statement text each writer gives for given row values.
 */
class WritersTest {

	/**
	 * Every written statement ends with CRLF, whatever the platform's line separator.
	 */
	private static final String NL = "\r\n";

	@Test
	void attributeValuesAreQuoted() {
		StringBuilder sb = new StringBuilder();
		new AttrWriter(sb, ";;").printSetAttr("s.t", "owner", "O'Neil");
		// The separator follows a space after OPTION $NOFAIL, and the single quote in O'Neil is
		// doubled.
		assertEquals("call SYSADMIN.setDataCatalogAttribute(\"name\" => 's.t', \"attribute\" => 'owner', \"attrValue\" => 'O''Neil')"
				+ " OPTION $NOFAIL ;;" + NL, sb.toString());
	}

	@Test
	void permissionFlagsAreWrittenUnquotedAndNullsAsNull() {
		StringBuilder sb = new StringBuilder();
		// isConstraint "true" and maskOrder "2" come out unquoted, while the null strings become
		// NULL.
		new UserWriter(sb, ";").printSetPermissions("r", "s.t", "R", null, "true", null, "2", null);
		assertEquals("EXEC SYSADMIN.setPermissions(\"role_name\" => 'r', \"resourceName\" => 's.t', \"permissions\" => 'R',"
				+ " \"condition\" => NULL, \"isConstraint\" => true, \"mask\" => NULL, \"maskOrder\" => 2, \"mapToRole\" => NULL)"
				+ " OPTION $NOFAIL ;" + NL, sb.toString());
	}

	@Test
	void sqlJobScriptIsQuotedAndValidatedJobsMayFail() {
		StringBuilder sb = new StringBuilder();
		// Here CreateSQLJob has no OPTION $NOFAIL while changeJobParameters keeps it. The id 7
		// names the variable jobId7, and the quotes in the script are doubled.
		new JobWriter(sb, ";", false).printSQLJob(7L, "SELECT 'x'", 1, 0, 0, 0, null, "j", "u", "admin", null);
		assertEquals("DECLARE BIGINTEGER jobId7 ;" + NL
				+ "jobId7 = EXEC SYSADMIN.CreateSQLJob(\"script\" => 'SELECT ''x''', parallelRunsAllowed => 1, \"retryCounter\" => 0,"
				+ " retryDelay => 0, runTimeout => 0, \"description\" => NULL, \"jobName\" => 'j', \"uuid\" => 'u')  ;" + NL
				+ "EXEC SYSADMIN.changeJobParameters(\"jobid\" => jobId7, \"owner\" => 'admin', \"runAs\" => NULL) OPTION $NOFAIL ;" + NL,
				sb.toString());
	}

	@Test
	void chainConditionKeepsEveryClosingBracket() {
		StringBuilder sb = new StringBuilder();
		new JobWriter(sb, ";").printSchedule(3L, 7L, "CHAINED", null, 0L, 0L, "(J1=SUCCESS & (J2=FAILURE)) | J4=SUCCESS", true,
				null, null, null, null, null);
		// Each Jn reference becomes a concatenated jobIdn variable, and both closing brackets
		// after FAILURE must survive.
		assertTrue(sb.toString().contains("\"chainString\" => '(J' || jobId1 || '=SUCCESS & ' || '(J' || jobId2 || '=FAILURE)) | '"
				+ " || 'J' || jobId4 || '=SUCCESS'"), sb.toString());
	}

	@Test
	void userNameWithPercentSignIsWrittenAsIs() {
		StringBuilder sb = new StringBuilder();
		UserWriter writer = new UserWriter(sb, ";");
		// Both calls take the name as a format argument, so the % never reaches a format string.
		writer.printChangeUserPwd("sales%eu", "h");
		writer.pringAllowUserLogin("sales%eu", true);
		assertEquals("EXEC SYSADMIN.changeUserPwd(\"name\" => 'sales%eu', \"encryptedPwd\" => 'h') OPTION $NOFAIL ;" + NL
				+ "EXEC SYSADMIN.allowUserLogin(\"name\" => 'sales%eu', \"loginAllowed\" => true) OPTION $NOFAIL ;" + NL, sb.toString());
	}

	@Test
	void matTableTimestampsAreQuoted() {
		StringBuilder sb = new StringBuilder();
		new FullOptimizationWriter(sb, ";").printImportMatTable(
				new MatTableDefinition("VALID", Timestamp.valueOf("2024-01-02 03:04:05"), null, "mat1", 3L, null));
		// Timestamp.toString adds the ".0" fraction.
		assertEquals("EXEC SYSADMIN.importMatTable(\"accessState\" => 'VALID', \"creationTime\" => '2024-01-02 03:04:05.0',"
				+ " \"lastModifiedTime\" => NULL, \"name\" => 'mat1', \"recOptId\" => optId3, \"matTableType\" => NULL) ;" + NL, sb.toString());
	}

	private static String tunnel(String name, String keyPairId) {
		// Line breaks inside a statement are bare \n; only the statement end uses CRLF.
		return "call SYSADMIN_VDB.importSSHTunnel(\n    \"name\" => '" + name + "',\n    \"localHost\" => 'localhost',\n"
				+ "    \"localPort\" => 1,\n    \"remoteHost\" => 'db',\n    \"remotePort\" => 2,\n    \"host\" => 'ssh',\n"
				+ "    \"portForwardingType\" => 'LOCAL',\n    \"sshPort\" => 22,\n    \"sshKeyPairId\" => " + keyPairId + ",\n"
				+ "    \"encryptedSshProperties\" => NULL,\n    \"encryptedPassword\" => 'p''w',\n    \"encryptedPassPhrase\" => NULL,\n"
				+ "    \"encryptedPrivateKey\" => NULL) ;" + NL;
	}

	@Test
	void tunnelsFollowTheirKeyPairInOneBlock() {
		StringBuilder sb = new StringBuilder();
		// Key pair id 5 matches the SshKeyPair below, so this tunnel refers to the sshKeyPairId
		// variable. The 0L tunnel gets NULL instead.
		SshTunnel withKey = new SshTunnel("t'1", "localhost", 1, "db", 2, "ssh", "LOCAL", 22, 5L, null, "p'w", null, null,
				null, null, 0, null, null);
		SshTunnel withoutKey = new SshTunnel("t2", "localhost", 1, "db", 2, "ssh", "LOCAL", 22, 0L, null, "p'w", null, null,
				null, null, 0, null, null);
		new SshTunnelExporter(null, null, new SshTunnelWriter(sb, ";"), new SshKeyPairWriter(sb, ";"))
				.exportTunnelsWithKeyPairs(List.of(withKey, withoutKey), List.of(new SshKeyPair(5, "k", "enc", "pub")));

		// The key pair is imported inside the BEGIN ... END block ahead of its tunnels. The block
		// ends with ";;" even though the writers were given ";".
		assertEquals("/* Exported SSH tunnels */" + NL
				+ "BEGIN\nDECLARE BIGINTEGER sshKeyPairId ;" + NL
				+ "sshKeyPairId = SELECT id FROM SYSADMIN_VDB.importSSHKeyPair(\n    \"name\" => 'k',\n    \"encryptedPrivateKey\" => 'enc',\n"
				+ "    \"publicKey\" => 'pub') ;" + NL
				+ tunnel("t''1", "sshKeyPairId") + NL
				+ tunnel("t2", "NULL")
				+ "END ;;" + NL, sb.toString());
	}

	@Test
	void missingProxyUserIsWrittenAsNull() {
		StringBuilder sb = new StringBuilder();
		new SshTunnelWriter(sb, ";").printImportTunnel(new SshTunnel("t", "localhost", 1, "db", 2, "ssh", "LOCAL", 22, null,
				null, null, null, null, "HTTP", "proxy", 3128, null, null));
		// A proxy without a user writes the keyword NULL for proxyUser.
		assertTrue(sb.toString().contains("\"proxyHost\" => 'proxy',\n    \"proxyPort\" => 3128,\n    \"proxyUser\" => NULL,"),
				sb.toString());
	}

	@Test
	void optimizationBodyRaisesDecoderSizeOnlyWhenNeeded() {
		StringBuilder sb = new StringBuilder();
		new OptimizationAndJobWriter(sb, ";;").printBody();
		// The default current size is below 33554432, so the body first raises the option. At
		// 40000000 nothing is raised.
		assertEquals("/* Current MAX_DECODER_OBJECT_SIZE is lower then what is needed. Increasing value temporarily */" + NL
				+ "call SYSADMIN.setDefaultOptionValue('MAX_DECODER_OBJECT_SIZE', '33554432') OPTION $NOFAIL ;;" + NL + NL
				+ "BEGIN" + NL + "END ;;" + NL, sb.toString());

		// The builder is cleared and a new writer made, so the second check sees only its own
		// output.
		sb.setLength(0);
		OptimizationAndJobWriter writer = new OptimizationAndJobWriter(sb, ";;");
		writer.setCurrentMaxObjectSize(40000000);
		writer.printBody();
		assertEquals("BEGIN" + NL + "END ;;" + NL, sb.toString());
	}
}
