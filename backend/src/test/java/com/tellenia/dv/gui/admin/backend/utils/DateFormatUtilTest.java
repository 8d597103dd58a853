/*
 * Checks the formatter's short time, short date-time and extended outputs for one fixed instant
 * under set locales and time zones. It also checks the zone and offset label taken from the
 * plugin's instance preferences. Each test that changes JVM-wide defaults saves them first and
 * restores them in finally, so later tests see the original locale and zone.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class DateFormatUtilTest {

    @Test
    void shortTimeDropsTheDateAndExtendedKeepsMilliseconds() {
        Locale locale = Locale.getDefault();
        DateTimeZone zone = DateTimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            DateTimeZone.setDefault(DateTimeZone.UTC);
            long time = 1_700_000_000_123L; // 2023-11-14 22:13:20.123 UTC
            // Some locale data puts a narrow no-break space before AM/PM. Replacing it with a
            // plain space keeps the check independent of which form is used.
            assertEquals("10:13 PM", DateFormatUtil.toShortTime(time).replace('\u202f', ' '));
            assertEquals("11/14/2023, 10:13 PM", DateFormatUtil.toShortDateTime(time).replace('\u202f', ' '));
            // The extended form uses a 24-hour clock with three millisecond digits, and with no
            // zone preference set it carries no offset label.
            assertEquals("11/14/2023 22:13:20.123", DateFormatUtil.toExtendedDateTime(time));
        } finally {
            Locale.setDefault(locale);
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    void offsetLabelledTimesArePrintedInThePreferenceZone() {
        Locale locale = Locale.getDefault();
        DateTimeZone zone = DateTimeZone.getDefault();
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.backend");
        try {
            Locale.setDefault(Locale.US);
            DateTimeZone.setDefault(DateTimeZone.UTC);
            // Setting the zone preference to Tokyo and turning the label on moves the printed time
            // nine hours ahead of UTC and appends UTC+9.
            prefs.put("timezone", "Asia/Tokyo");
            prefs.putBoolean("showUTCOffset", true);
            long time = 1_700_000_000_123L; // 2023-11-15 07:13:20.123 in Tokyo
            assertEquals("11/15/2023, 7:13 AM UTC+9", DateFormatUtil.toShortDateTime(time).replace('\u202f', ' '));
            assertEquals("11/15/2023 07:13:20.123 UTC+9", DateFormatUtil.toExtendedDateTime(time));
        } finally {
            // Both preference keys are removed, so later tests find them unset.
            prefs.remove("timezone");
            prefs.remove("showUTCOffset");
            Locale.setDefault(locale);
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    void shortTimeWithoutCommaInThePatternIsTheTimeOnly() {
        Locale locale = Locale.getDefault();
        DateTimeZone zone = DateTimeZone.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            DateTimeZone.setDefault(DateTimeZone.UTC);
            // The French short pattern has no comma, so the short time is the whole time part on a
            // 24-hour clock, 22:13.
            assertEquals("22:13", DateFormatUtil.toShortTime(1_700_000_000_123L));
        } finally {
            Locale.setDefault(locale);
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    void utcOffsetIsWholeHoursWithSign() {
        // Only the shape is checked (UTC, a sign and whole hours), because the actual offset
        // depends on the machine's zone.
        assertTrue(DateFormatUtil.getUTCOffset().matches("UTC[+-]\\d+"));
    }
}
