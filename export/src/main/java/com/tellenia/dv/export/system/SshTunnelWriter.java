/*
 * Formats one SSH tunnel import call per tunnel from its fields. printImportTunnel picks a
 * template with or without proxy arguments and fills the 13 base placeholders from getNoProxyData.
 * For a proxy it fills 5 more from getProxyData, then appends the closing parenthesis that every
 * template leaves off. The key pair argument is either the bare variable name declared in the key
 * pair writer's block or NULL, chosen by a flag the exporter sets for each batch.
 */
package com.tellenia.dv.export.system;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SshTunnelWriter extends AbstractWriter {

    /**
     * Thirteen placeholders, with %d for the three port numbers; the closing parenthesis is added
     * when printing.
     */
    private static final String NO_PROXY_STMT = "call SYSADMIN_VDB.importSSHTunnel(\n"
                                                + "    \"name\" => %s,\n"
                                                + "    \"localHost\" => %s,\n"
                                                + "    \"localPort\" => %d,\n"
                                                + "    \"remoteHost\" => %s,\n"
                                                + "    \"remotePort\" => %d,\n"
                                                + "    \"host\" => %s,\n"
                                                + "    \"portForwardingType\" => %s,\n"
                                                + "    \"sshPort\" => %d,\n"
                                                + "    \"sshKeyPairId\" => %s,\n"
                                                + "    \"encryptedSshProperties\" => %s,\n"
                                                + "    \"encryptedPassword\" => %s,\n"
                                                + "    \"encryptedPassPhrase\" => %s,\n"
                                                + "    \"encryptedPrivateKey\" => %s";
    /**
     * The same thirteen arguments plus five proxy arguments, ending with the password under the
     * encrypted parameter name.
     */
    private static final String PROXY_STMT_ENCRYPTED_PASS = "call SYSADMIN_VDB.importSSHTunnel(\n"
                                                            + "    \"name\" => %s,\n"
                                                            + "    \"localHost\" => %s,\n"
                                                            + "    \"localPort\" => %d,\n"
                                                            + "    \"remoteHost\" => %s,\n"
                                                            + "    \"remotePort\" => %d,\n"
                                                            + "    \"host\" => %s,\n"
                                                            + "    \"portForwardingType\" => %s,\n"
                                                            + "    \"sshPort\" => %d,\n"
                                                            + "    \"sshKeyPairId\" => %s,\n"
                                                            + "    \"encryptedSshProperties\" => %s,\n"
                                                            + "    \"encryptedPassword\" => %s,\n"
                                                            + "    \"encryptedPassPhrase\" => %s,\n"
                                                            + "    \"encryptedPrivateKey\" => %s,\n"
                                                            + "    \"proxy\" => %s,\n"
                                                            + "    \"proxyHost\" => %s,\n"
                                                            + "    \"proxyPort\" => %d,\n"
                                                            + "    \"proxyUser\" => %s,\n"
                                                            + "    \"encryptedProxyPassword\" => %s";
    /**
     * Same as PROXY_STMT_ENCRYPTED_PASS except that the last parameter is named proxyPassword.
     */
    private static final String PROXY_STMT_NOT_ENCRYPTED_PASS = "call SYSADMIN_VDB.importSSHTunnel(\n"
                                                                + "    \"name\" => %s,\n"
                                                                + "    \"localHost\" => %s,\n"
                                                                + "    \"localPort\" => %d,\n"
                                                                + "    \"remoteHost\" => %s,\n"
                                                                + "    \"remotePort\" => %d,\n"
                                                                + "    \"host\" => %s,\n"
                                                                + "    \"portForwardingType\" => %s,\n"
                                                                + "    \"sshPort\" => %d,\n"
                                                                + "    \"sshKeyPairId\" => %s,\n"
                                                                + "    \"encryptedSshProperties\" => %s,\n"
                                                                + "    \"encryptedPassword\" => %s,\n"
                                                                + "    \"encryptedPassPhrase\" => %s,\n"
                                                                + "    \"encryptedPrivateKey\" => %s,\n"
                                                                + "    \"proxy\" => %s,\n"
                                                                + "    \"proxyHost\" => %s,\n"
                                                                + "    \"proxyPort\" => %d,\n"
                                                                + "    \"proxyUser\" => %s,\n"
                                                                + "    \"proxyPassword\" => %s";
    /**
     * Inserted unquoted, so the call reads the variable assigned by the key pair writer's
     * id-assigning statement rather than a string.
     */
    private static final String SSH_KEY_PAIR_ID_PARAM = "sshKeyPairId";

    /**
     * Null when built with the two-argument constructor, which makes proxy calls use the
     * encrypted-password template.
     */
    private ISqlFacade sql;
    /**
     * Starts true, so until the exporter clears it, a tunnel with a non-null keyPairId refers to
     * the variable.
     */
    private boolean shouldExportSshKeyPair = true;

    public SshTunnelWriter(StringBuilder builder, String separator, ISqlFacade sql) {
        super(builder, separator);
        this.sql = sql;
    }

    public SshTunnelWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    public void printHeader() {
        printComment("Exported SSH tunnels");
    }

    public void printImportTunnel(SshTunnel sshTunnel) {
        // Only proxy decides the template; proxyHost and the other proxy fields are not checked.
        if (sshTunnel.proxy == null) {
            printNoProxyStmt(sshTunnel);
        } else {
            printProxyStmt(sshTunnel);
        }
    }

    private void printNoProxyStmt(SshTunnel sshTunnel) {
        // Appending ) closes the argument list the template leaves open.
        printFormatStatement(NO_PROXY_STMT + ")", getNoProxyData(sshTunnel));
    }

    private void printProxyStmt(SshTunnel sshTunnel) {
        Object[] noProxyData = getNoProxyData(sshTunnel);
        Object[] proxyData = getProxyData(sshTunnel);
        // 18 arguments in placeholder order: the 13 base values, then the 5 proxy values.
        List<Object> combined = new ArrayList<>(noProxyData.length + proxyData.length);
        Collections.addAll(combined, noProxyData);
        Collections.addAll(combined, proxyData);
        final Object[] data = combined.toArray(new Object[combined.size()]);
        // The facade decides which proxy password parameter name is used; both forms get the same
        // toSqlString value.
        if (sql != null && sql.notEncryptedSshTunnelProxyPassword()) {
            printFormatStatement(PROXY_STMT_NOT_ENCRYPTED_PASS + ")", data);
        } else {
            printFormatStatement(PROXY_STMT_ENCRYPTED_PASS + ")", data);
        }
    }

    private Object[] getNoProxyData(SshTunnel sshTunnel) {
        String keyPairId = SSH_KEY_PAIR_ID_PARAM;
        // Only null is checked here, so a keyPairId of 0 still refers to the variable while the
        // flag is set; the exporter sets the flag only for tunnels whose id matched a key pair.
        if (!shouldExportSshKeyPair || sshTunnel.keyPairId == null) {
            keyPairId = "NULL";
        }

        // Order and types must match the placeholders: ints for %d and SQL literals for %s.
        return new Object[] { escapeLiteral(sshTunnel.name),
            escapeLiteral(sshTunnel.localHost),
            sshTunnel.localPort,
            escapeLiteral(sshTunnel.remoteHost),
            sshTunnel.remotePort,
            escapeLiteral(sshTunnel.host),
            escapeLiteral(sshTunnel.portForwardingType),
            sshTunnel.sshPort,
            keyPairId,
            ExportJDBCUtils.toSqlString(sshTunnel.sshProperties),
            ExportJDBCUtils.toSqlString(sshTunnel.password),
            ExportJDBCUtils.toSqlString(sshTunnel.passPhrase),
            ExportJDBCUtils.toSqlString(sshTunnel.privateKey)  };
    }

    private Object[] getProxyData(SshTunnel sshTunnel) {
        // Order matches the five proxy placeholders: proxy, host, port, user, password; only the
        // password goes through toSqlString, the rest through escapeLiteral.
        return new Object[] { escapeLiteral(sshTunnel.proxy),
            escapeLiteral(sshTunnel.proxyHost),
            sshTunnel.proxyPort,
            escapeLiteral(sshTunnel.proxyUser),
            ExportJDBCUtils.toSqlString(sshTunnel.proxyPassword)   };
    }

    /**
     * Quotes a value as an SQL string literal, doubling single quotes; O'Hare becomes
     * 'O''Hare'. A null value becomes NULL.
     */
    private static String escapeLiteral(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * The value persists across calls until it is set again.
     */
    public void setShouldExportSshKeyPair(boolean shouldExportSshKeyPair) {
        this.shouldExportSshKeyPair = shouldExportSshKeyPair;
    }
}
