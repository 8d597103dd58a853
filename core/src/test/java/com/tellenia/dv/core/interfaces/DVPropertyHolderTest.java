/*
 * Checks DVPropertyHolder. Values have ${name} and ${name:default} replaced from system
 * properties, $${...} stays literal, and group names match regardless of case. The typed getters
 * return the given default when a value is missing or cannot be read.
 */
package com.tellenia.dv.core.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.tellenia.dv.core.interfaces.DVPropertyHolder.Type;

class DVPropertyHolderTest {

    @Test
    void valuesAreSubstitutedAndNamesIgnoreCase() {
        System.setProperty("dvtest.host", "db1");
        Properties p = new Properties();
        p.put("url", "${dvtest.host}:${dvtest.port:5432}");
        // The doubled dollar escapes the reference, so the text ${dvtest.host} is kept as written.
        p.put("raw", "$${dvtest.host}");
        DVPropertyHolder.getInstance().add("Custom", p);
        Properties got = DVPropertyHolder.getInstance().get("CUSTOM");
        assertEquals("db1:5432", got.get("url"));
        assertEquals("${dvtest.host}", got.get("raw"));
        // An unknown group gives empty Properties, not null.
        assertTrue(DVPropertyHolder.getInstance().get("unknown").isEmpty());
    }

    @Test
    void typedGettersFallBackToTheDefault() {
        Properties p = new Properties();
        p.put("threads", "4");
        p.put("bad", "four");
        p.put("on", "TRUE");
        p.put("off", "yes");
        DVPropertyHolder.getInstance().add(Type.QUARTZ, p);
        DVPropertyHolder h = DVPropertyHolder.getInstance();
        assertEquals(4, h.getInt(Type.QUARTZ, "threads", 1));
        assertEquals(1, h.getInt(Type.QUARTZ, "bad", 1));
        assertEquals(1, h.getInt(Type.QUARTZ, "none", 1));
        assertTrue(h.getBoolean(Type.QUARTZ, "on", false));
        // yes reads as false and does not fall back to the default true, while TRUE in capitals
        // reads as true.
        assertFalse(h.getBoolean(Type.QUARTZ, "off", true));
        assertTrue(h.getBoolean(Type.QUARTZ, "none", true));
        assertEquals("x", h.getString(Type.LDAP, "none", "x"));
    }
}
