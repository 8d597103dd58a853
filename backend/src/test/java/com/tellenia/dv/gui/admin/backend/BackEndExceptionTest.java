/*
 * Checks how back-end error messages are tidied, how SQL failures are wrapped, and how a licence
 * holder's distinguished name is split into fields.
 */
package com.tellenia.dv.gui.admin.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class BackEndExceptionTest {

    @Test
    void messagesAreTrimmedAndEndWithAPeriod() {
        // " Bad port " is trimmed and gets a period, then the hint follows after " Hint: ".
        assertEquals("Bad port. Hint: use 443.", BackEndException.createMessage(" Bad port ", "use 443."));
        assertEquals("Failed.", new BackEndException("Failed ").getTitle());
        // Wrapping a plain SQLException gives a fixed title, not the SQL message "x".
        assertEquals("Unable to complete operation", BackEndException.wrap(new SQLException("x")).getTitle());
    }

    @Test
    void lostConnectionIsWrappedAsDisconnectWithTheSqlCause() {
        SQLException cause = new SQLException("refused");
        BackEndException e = BackEndException.wrap(new SqlDisconnectedException(cause));
        assertInstanceOf(BackEndDisconnectedException.class, e);
        // The cause is the inner SQLException, not the wrapper that was passed in.
        assertSame(cause, e.getCause());
    }

    @Test
    void licenceHolderIsSplitIntoItsParts() {
        LicenseInfo.HolderInfo holder = new LicenseInfo.HolderInfo("CN=Acme, L=Berlin, C=DE");
        assertEquals("Acme", holder.getCompany());
        assertEquals("Berlin", holder.getLocation());
        assertEquals("DE", holder.getCountry());
        assertEquals(null, holder.getState());
    }
}
