/*
 * Formats SSH key pair import calls, either as a plain call or as an assignment that stores the
 * selected id in the variable sshKeyPairId. The assignment form belongs between printBegin, which
 * declares that variable, and printEnd, which closes the block; tunnel statements printed in
 * between refer to the variable by name.
 */
package com.tellenia.dv.export.system;

import com.tellenia.dv.export.utils.AbstractWriter;
import com.tellenia.dv.export.utils.ExportJDBCUtils;

public class SshKeyPairWriter extends AbstractWriter {

    private static final String SSH_KEY_PAIR_STMT_WITH_INIT_ID = "sshKeyPairId = SELECT id FROM SYSADMIN_VDB.importSSHKeyPair(\n"
                                                                 + "    \"name\" => %s,\n"
                                                                 + "    \"encryptedPrivateKey\" => %s,\n"
                                                                 + "    \"publicKey\" => %s)";

    private static final String SSH_KEY_PAIR_STMT = "call SYSADMIN_VDB.importSSHKeyPair(\n"
                                                    + "    \"name\" => %s,\n"
                                                    + "    \"encryptedPrivateKey\" => %s,\n"
                                                    + "    \"publicKey\" => %s)";

    public SshKeyPairWriter(StringBuilder builder, String separator) {
        super(builder, separator);
    }

    public void printBegin() {
        printStatement("BEGIN\nDECLARE BIGINTEGER sshKeyPairId");
    }

    public void printEnd() {
        // The block end goes out as a raw line rather than through printStatement.
        printRawLine("END ;;");
    }

    public void printInitId() {
        printStatement("sshKeyPairId = ");
    }

    public void printHeader() {
        printComment("Exported SSH key pairs");
    }

    public void printImportKeyPair(SshKeyPair sshKeyPair, boolean shouldInitId) {
        // true picks the template that assigns the selected id to sshKeyPairId.
        printFormatStatement(shouldInitId ? SSH_KEY_PAIR_STMT_WITH_INIT_ID : SSH_KEY_PAIR_STMT, getKeyPairData(sshKeyPair));
    }

    private Object[] getKeyPairData(SshKeyPair sshKeyPair) {
        // Order matches the three %s placeholders: name, private key, public key, each quoted by
        // toSqlString.
        return new Object[] { ExportJDBCUtils.toSqlString(sshKeyPair.getName()),
            ExportJDBCUtils.toSqlString(sshKeyPair.getPrivateKey()),
            ExportJDBCUtils.toSqlString(sshKeyPair.getPublicKey()) };
    }

    @Override
    public void setSeparator(String separator) {
        super.setSeparator(separator);
    }
}
