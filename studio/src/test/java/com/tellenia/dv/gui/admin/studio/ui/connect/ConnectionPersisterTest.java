/*
 * Tests that ConnectionPersister keeps saved connections in the instance-scope preferences node as
 * encrypted bytes under dv.connection.list, and that SerializationManager's encrypted form reads
 * back. Each test starts from an emptied node, writes through one persister and reads through a
 * new one, so what is checked is what was stored and not state held in memory. The tests also
 * cover plain serialized values put in the node directly, a corrupted store, and the byte layout
 * of the encrypted value.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.studio.ui.utils.NonEcrtyptedValueException;
import com.tellenia.dv.gui.admin.studio.ui.utils.SerializationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionPersisterTest {

    private static IEclipsePreferences prefs() {
        return InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
    }

    private static ConnectionData connection() {
        // Builds equal data on every call, which the assertEquals checks against the reread
        // connections depend on.
        return new ConnectionData("", "localhost", "31000", false, "tellenia", "admin", "secret-pw", null);
    }

    @BeforeEach
    void clearPreferences() throws Exception {
        // Emptying the node keeps connections stored by an earlier test from being read back.
        prefs().clear();
    }

    @Test
    void savedConnectionsAreStoredEncryptedAndReadBack() {
        ConnectionPersister persister = new ConnectionPersister();
        persister.setRememberPassword(true);
        // Passing true here makes the reread persister report this connection as active; the test
        // below passes false and gets no active connection.
        persister.addConnection(connection(), true);

        ConnectionPersister reread = new ConnectionPersister();
        assertEquals(List.of(connection()), reread.getConnections());
        assertEquals(connection(), reread.getActiveConnection());
        assertEquals("secret-pw", reread.getConnections().get(0).password);
        assertTrue(reread.isRememberPassword());

        // ISO-8859-1 maps each byte to one char, so searching the raw store for the password and
        // the host text checks that neither is stored in the clear.
        byte[] stored = prefs().getByteArray("dv.connection.list", null);
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("secret-pw"));
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("localhost"));
    }

    @Test
    void passwordIsNotKeptUnlessRemembered() {
        new ConnectionPersister().addConnection(connection(), false);

        ConnectionPersister reread = new ConnectionPersister();
        // Without remembering, the reread password is empty and there is no active connection, yet
        // the connection still comes back as the last successful one.
        assertEquals("", reread.getConnections().get(0).password);
        assertNull(reread.getActiveConnection());
        assertEquals(connection(), reread.getLastSuccesfulConnection());
    }

    @Test
    void unencryptedValuesOfOlderVersionsAreStillRead() throws Exception {
        // Writes a plain serialized list with no encryption signature straight into the node; the
        // persister must still read it, while deserializeEncrypted rejects plain bytes with
        // NonEcrtyptedValueException.
        prefs().putByteArray("dv.connection.list",
                SerializationManager.serialize(new ArrayList<>(List.of(connection()))));

        assertEquals(List.of(connection()), new ConnectionPersister().getConnections());
        assertThrows(NonEcrtyptedValueException.class,
                () -> SerializationManager.deserializeEncrypted(SerializationManager.serialize("plain")));
    }

    @Test
    void tamperedStoreIsDroppedOnRead() {
        new ConnectionPersister().addConnection(connection(), true);
        byte[] stored = prefs().getByteArray("dv.connection.list", null);
        // Flipping the low bit of the last byte, which falls in the 128-bit GCM tag of the layout
        // checked below, makes decryption fail; the read then yields no connections and removes
        // the key from the node.
        stored[stored.length - 1] ^= 1;
        prefs().putByteArray("dv.connection.list", stored);

        assertTrue(new ConnectionPersister().getConnections().isEmpty());
        assertNull(prefs().get("dv.connection.list", null));
    }

    @Test
    void sameValueEncryptsDifferentlyEachTime() throws Exception {
        byte[] first = SerializationManager.serializeEncrypted("value");
        byte[] second = SerializationManager.serializeEncrypted("value");
        // Two encryptions of the same value must give different bytes, yet each must decrypt back
        // to the value.
        assertFalse(Arrays.equals(first, second));
        assertEquals("value", SerializationManager.deserializeEncrypted(first));
        assertEquals("value", SerializationManager.deserializeEncrypted(second));
    }

    @Test
    void storeIsEncryptedWithTheUsersOwnerOnlyKeyFile() throws Exception {
        byte[] stored = SerializationManager.serializeEncrypted("value");
        Path keyFile = Paths.get(System.getProperty("user.home"), ".tellenia-dv-studio.key");
        // The key file in the user's home must be readable and writable by its owner only;
        // getPosixFilePermissions throws on file systems without POSIX attributes.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(keyFile));
        // a later run reads the same key file: 7 signature bytes, then the 12-byte IV, cipher text and tag
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The file's whole contents serve as the raw AES key, and the 12 bytes from offset 7 serve
        // as the IV with a 128-bit tag.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Files.readAllBytes(keyFile), "AES"),
                new GCMParameterSpec(128, stored, 7, 12));
        // Decrypting from offset 19, that is 7 signature bytes plus 12 IV bytes, to the end yields
        // plain serialized bytes that deserialize turns back into the value.
        assertEquals("value", SerializationManager.deserialize(cipher.doFinal(stored, 19, stored.length - 19)));
    }
}
