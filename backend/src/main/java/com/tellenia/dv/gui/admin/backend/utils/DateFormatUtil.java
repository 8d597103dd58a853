/*
 * Formats instants as locale-styled date-time text with Joda-Time, reading the showUTCOffset and
 * timezone preferences on each call. When showUTCOffset is true, each formatter prints in the
 * preference zone and appends a suffix such as UTC+2 from getUTCOffset. When it is false, the text
 * is printed in Joda's default zone with no suffix. The Date overloads delegate to the millisecond
 * versions.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import java.util.Date;
import java.util.Locale;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DateFormatUtil {


    /**
     * Preferences are read on every call, so a change applies to the next formatted value.
     */
    private static final IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.backend");
    /**
     * Captured once at class load and used when the timezone preference is missing.
     */
    public static final String DEFAULT_TIMEZONE_ID = DateTimeZone.getDefault().getID();

    public static String toShortDateTime(Date date) {
        return toShortDateTime(date.getTime());
    }

    public static String toShortDateTime(long time){
        boolean showUTCOffset = prefs.getBoolean("showUTCOffset", false);

        String pattern = DateTimeFormat.patternForStyle("SS", Locale.getDefault());
        // Widens a two-digit year to four digits, e.g. a short pattern d.M.yy becomes d.M.yyyy.
        pattern = pattern.replace("yy", "yyyy");

        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder()
                .append(DateTimeFormat.forPattern(pattern));

        if(showUTCOffset){
            // The offset and the printed time both come from the "timezone" preference.
            builder.appendLiteral(" ").appendLiteral(getUTCOffset());
            return builder.toFormatter().withZone(getTimeZone()).print(time);
        }

        return builder.toFormatter().print(time);
    }

    public static String toExtendedDateTime(Date date) {
        return toExtendedDateTime(date.getTime());
    }

    public static String toExtendedDateTime(long time) {
        boolean showUTCOffset = prefs.getBoolean("showUTCOffset", false);

        // Style S- means a short date with no time. The time is appended separately as
        // HH:mm:ss.SSS on a 24-hour clock.
        String pattern = DateTimeFormat.patternForStyle("S-", Locale.getDefault());
        pattern = pattern.replace("yy", "yyyy");

        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder()
                .append(DateTimeFormat.forPattern(pattern))
                .appendLiteral(" ")
                .append(DateTimeFormat.forPattern("HH:mm:ss.SSS"));
        if(showUTCOffset){
            builder.appendLiteral(" ").appendLiteral(getUTCOffset());
            return builder.toFormatter().withZone(getTimeZone()).print(time);
        }

        return builder.toFormatter().print(time);
    }

    public static String getDateFormatSample(){
        boolean showUTCOffset = prefs.getBoolean("showUTCOffset", false);
        if(showUTCOffset) {
            return "88.88.8888 88:88 UTC+12";
        } else {
            return "88.88.8888 88:88";
        }
    }

    public static String getUTCOffset(){
        DateTimeZone tz = getTimeZone();
        // Integer division truncates to whole hours toward zero: an offset of +5:30 (19,800,000
        // ms) prints UTC+5, and -3:30 prints UTC-3. The offset is the zone's offset at the moment
        // of the call, not at the instant being formatted.
        int offset = tz.getOffset(new DateTime())/(1000*60*60);
        StringBuilder result = new StringBuilder();
        result.append("UTC").append((offset >= 0 ? "+" : "")).append(offset);
        return result.toString();
    }

    private static DateTimeZone getTimeZone() {
        // DateTimeZone.forID throws IllegalArgumentException for an ID it does not know.
        String timeZoneID = prefs.get("timezone", DEFAULT_TIMEZONE_ID);
        return DateTimeZone.forID(timeZoneID);
    }

    public static String toShortTime(Date date) {
        return toShortTime(date.getTime());
    }

    public static String toShortTime(long time) {
        String shortDateTime = toShortDateTime(time);
        // This assumes the locale pattern puts ", " between date and time. Without a comma,
        // the time is formatted on its own.
        if (shortDateTime.indexOf(",") < 0) {
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder()
                    .append(DateTimeFormat.shortTime());
            if (prefs.getBoolean("showUTCOffset", false)) {
                builder.appendLiteral(" ").appendLiteral(getUTCOffset());
                return builder.toFormatter().withZone(getTimeZone()).print(time);
            }
            return builder.toFormatter().print(time);
        }
        // Skips the comma and the space after it and returns the rest, including any offset
        // suffix.
        return shortDateTime.substring(shortDateTime.indexOf(",") + 2);
    }
}
