/*
 * Writes SSH tunnel import calls, optionally grouped under the key pairs they use. exportTunnels
 * prints every tunnel with a NULL key pair reference. exportTunnelsWithKeyPairs opens a block and
 * imports each key pair that some tunnel uses, followed at once by those tunnels, which refer to
 * the pair's id variable. It then prints the remaining tunnels without a reference and closes the
 * block. The tunnel writer's key pair flag is set before each batch.
 */
package com.tellenia.dv.export.system;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SshTunnelExporter {

    private Connection conn;
    private SshTunnelWriter tunnelWriter;
    private SshKeyPairWriter keyPairWriter;

    private ISqlFacade sql;

    public SshTunnelExporter(Connection conn, ISqlFacade sql, SshTunnelWriter tunnelWriter, SshKeyPairWriter keyPairWriter) {
        this.conn = conn;
        this.sql = sql;
        this.tunnelWriter = tunnelWriter;
        this.keyPairWriter = keyPairWriter;
    }

    public void exportTunnels(List<SshTunnel> sshTunnels) throws SQLException {//without key pair id exports
        if (sshTunnels == null || sshTunnels.isEmpty()) {
            return;
        }

        tunnelWriter.printHeader();
        printTunnels(sshTunnels, false);
    }

    public void exportTunnelsWithKeyPairs(List<SshTunnel> tunnels, List<SshKeyPair> keyPairs) {
        // With no key pairs nothing is printed, tunnels included.
        if (tunnels == null || tunnels.isEmpty() || keyPairs == null || keyPairs.isEmpty()) {
            return;
        }

        List<SshTunnel> tunnelsWithoutKeyPairs = new ArrayList<>(tunnels);
        tunnelWriter.printHeader();
        keyPairWriter.printBegin();

        for (SshKeyPair sshKeyPair : keyPairs) {
            List<SshTunnel> tempTunnels = new ArrayList<>();
            for (SshTunnel tunnel : tunnels) {
                // 0 means no key pair because listSshTunnels reads the column with getLong, which
                // gives 0 for SQL NULL. Example: tunnels A (id 5) and B (0) with pairs 5 and 7
                // print pair 5, then A using the variable, a blank line, nothing for 7, then B
                // with NULL, then END.
                if (tunnel.keyPairId != null && tunnel.keyPairId != 0 && tunnel.keyPairId.equals(sshKeyPair.getId())) {
                    tempTunnels.add(tunnel);
                }
            }

            if (!tempTunnels.isEmpty()) {
                keyPairWriter.printImportKeyPair(sshKeyPair, true);
                printTunnels(tempTunnels, true);

                keyPairWriter.printNewline();

                // SshTunnel does not override equals, so this removes the same instances collected
                // above, by identity.
                tunnelsWithoutKeyPairs.removeAll(tempTunnels);
            }
        }
        printTunnels(tunnelsWithoutKeyPairs, false);

        keyPairWriter.printEnd();
    }

    private void printTunnels(List<SshTunnel> tunnels, boolean exportKeyPair) {
        // The flag stays on the shared writer after the loop, so every batch must set it first.
        tunnelWriter.setShouldExportSshKeyPair(exportKeyPair);
        for (SshTunnel tunnel : tunnels) {
            tunnelWriter.printImportTunnel(tunnel);
        }
    }

    public List<SshTunnel> listSshTunnels() throws SQLException {
        List<SshTunnel> tunnels = new ArrayList<>();
        ExportJDBCUtils.executeQuery(conn, sql.getSshTunnels(), new IRowProcessor() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // Columns map one-to-one onto constructor parameters; SQL NULL in a numeric column
                // arrives as 0.
                tunnels.add(new SshTunnel(rs.getString("name"),
                    rs.getString("localHost"),
                    rs.getInt("localPort"),
                    rs.getString("remoteHost"),
                    rs.getInt("remotePort"),
                    rs.getString("host"),
                    rs.getString("portForwardingType"),
                    rs.getInt("sshPort"),
                    rs.getLong("keyPairId"),
                    rs.getString("sshProperties"),
                    rs.getString("password"),
                    rs.getString("passPhrase"),
                    rs.getString("privateKey"),
                    rs.getString("proxy"),
                    rs.getString("proxyHost"),
                    rs.getInt("proxyPort"),
                    rs.getString("proxyUser"),
                    rs.getString("proxyPassword")));
            }
        });
        return tunnels;
    }

    /**
     * Replaces only the tunnel writer; the key pair writer from the constructor stays.
     */
    public void setTunnelWriter(SshTunnelWriter tunnelWriter) {
        this.tunnelWriter = tunnelWriter;
    }
}
