/*
 * Checks server-side preferences through the live connection: default option names and values, and
 * writing a job timeout and reading it back as an int. It also stores SMTP settings and reads them
 * back, comparing every field but the password. Finally, it shows that a client preference is
 * applied to an editor session opened afterwards, as seen through SHOW ALL.
 */
package com.tellenia.dv.gui.admin.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.Queries.JdbcSession;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SMTPConfiguration;

import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ServerPreferencesServiceTest extends ServerTestSupport {

    @Test
    void serverOptionsReadAndWritten() throws Exception {
        ServerPreferencesService service = backEnd.getServerPreferencesService();
        assertTrue(service.getDefaultOptionNames().contains("MAINTENANCE"));
        assertEquals("false", service.getDefaultValue("MAINTENANCE"));
        service.setDefaultValue(ServerPreferencesService.JOB_RUN_TIMEOUT, "5000");
        // The value is stored as the string "5000" and parsed back to the int 5000.
        assertEquals(5000, service.getIntDefaultPreferenceValue(ServerPreferencesService.JOB_RUN_TIMEOUT));
        // -1 means no timeout and reads as 0
        service.setDefaultValue(ServerPreferencesService.JOB_RUN_TIMEOUT, "-1");
        assertEquals(0, service.getIntDefaultPreferenceValue(ServerPreferencesService.JOB_RUN_TIMEOUT));
    }

    @Test
    void smtpSettingsComeBackWithoutThePassword() throws Exception {
        ServerPreferencesService service = backEnd.getServerPreferencesService();
        service.setSMTPConfiguration("smtp.example.org", 587, false, true, "mailer", "secret", "dv@example.org");
        // The password is written but never compared on the way back.
        SMTPConfiguration config = service.getSMTPConfiguration();
        assertEquals("smtp.example.org", config.getHostname());
        assertEquals(587, config.getPort());
        assertFalse(config.isSsl());
        assertTrue(config.isStarttls());
        assertEquals("mailer", config.getUsername());
        assertEquals("dv@example.org", config.getFrom());
    }

    @Test
    void clientPreferencesAreSetOnEachEditorSession() throws Exception {
        ServerPreferencesService service = backEnd.getServerPreferencesService();
        // Only the fetch size preference is updated, and the session is opened after the update,
        // so the new value has to be applied when the session is created.
        service.updatePreferences(Collections.singletonMap(ServerPreferencesService.PREF_FETCH_SIZE, "100"));
        JdbcSession session = backEnd.getQueryService().createJdbcSession(true);
        // SHOW ALL returns every session setting as NAME/VALUE rows. The loop keeps the value of
        // the last matching row, and fetchSize stays null if no row matches, which fails the
        // check.
        try (ResultSet rs = session.createStatement().executeQuery("SHOW ALL")) {
            String fetchSize = null;
            while (rs.next()) {
                if (rs.getString("NAME").equals(ServerPreferencesService.PREF_FETCH_SIZE)) {
                    fetchSize = rs.getString("VALUE");
                }
            }
            assertEquals("100", fetchSize);
        } finally {
            // Closing in finally releases the session even when the query or assertion fails.
            session.close();
        }
    }
}
