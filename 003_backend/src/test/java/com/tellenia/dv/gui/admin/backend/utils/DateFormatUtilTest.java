package com.tellenia.dv.gui.admin.backend.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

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
            assertEquals("10:13 PM", DateFormatUtil.toShortTime(time).replace('\u202f', ' '));
            assertEquals("11/14/2023, 10:13 PM", DateFormatUtil.toShortDateTime(time).replace('\u202f', ' '));
            assertEquals("11/14/2023 22:13:20.123", DateFormatUtil.toExtendedDateTime(time));
        } finally {
            Locale.setDefault(locale);
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    void utcOffsetIsWholeHoursWithSign() {
        assertTrue(DateFormatUtil.getUTCOffset().matches("UTC[+-]\\d+"));
    }
}
