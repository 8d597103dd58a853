/*
 * Exercises connecting, a failed login, disconnecting and reconnecting on the back end set up by
 * ServerTestSupport. Its events list records each studio notification as an array of topic and
 * value.
 */
package com.tellenia.dv.gui.admin.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BackEndTest extends ServerTestSupport {

    @Test
    void connectJoinsTheServicesAndTellsTheStudio() throws Exception {
        assertTrue(backEnd.isInitialized());
        // The last notification is the initialized topic carrying true.
        assertArrayEquals(new Object[] { IBackEnd.EVENTTOPIC_BACKEND_INITIALIZED, true }, events.get(events.size() - 1));
        assertEquals(ADMIN, backEnd.getCurrentUser());
        assertEquals("test server", backEnd.getServerName());
        assertNotNull(backEnd.getVersionInfo().getVersion());
        assertNotNull(backEnd.getServerBuildDate());
        assertNotNull(backEnd.getServerTimezone());
        assertNotNull(backEnd.getDatasourceService());
        assertNotNull(backEnd.getSchemaService());
        assertNotNull(backEnd.getDependencyService());
        // The job service starts only on its first getJobService call, so the flag flips between
        // these two asserts.
        assertFalse(backEnd.isJobServiceInitialized());
        assertNotNull(backEnd.getJobService());
        assertTrue(backEnd.isJobServiceInitialized());
    }

    @Test
    void theServerHasNoLicence() {
        assertNull(backEnd.getLicenseInfo());
    }

    @Test
    void wrongPasswordIsRefusedAndNothingIsConnected() {
        // A fresh BackEnd leaves the shared one untouched while the wrong password is tried.
        BackEnd other = new BackEnd();
        assertThrows(BackEndException.class,
                () -> other.connect(HOST, PORT, false, ADMIN, "wrong", database(BackEndTest.class), "x", null));
        assertFalse(other.isInitialized());
        // Without a connection, even a job-service call fails with BackEndException.
        assertThrows(BackEndException.class, () -> other.getJobService().initOptimizationsCacheByMatchDescriptor());
        assertThrows(BackEndException.class,
                () -> other.testConnection(HOST, PORT, false, ADMIN, "wrong", database(BackEndTest.class), null));
    }

    @Test
    void disconnectAndReconnect() throws Exception {
        // Cleared first, so that only the disconnect and reconnect notifications are counted.
        events.clear();
        backEnd.disconnect();
        assertFalse(backEnd.isInitialized());
        // Service calls made after the disconnect fail with the disconnect subtype.
        assertThrows(BackEndDisconnectedException.class,
                () -> backEnd.getServerPreferencesService().getDefaultValue("MAINTENANCE"));
        assertTrue(backEnd.canReconnect());
        backEnd.reconnect();
        assertTrue(backEnd.isInitialized());
        // Two notifications: false for the disconnect, then true after reconnecting.
        assertEquals(2, events.size());
        assertEquals(false, events.get(0)[1]);
        assertEquals(true, events.get(1)[1]);
    }
}
