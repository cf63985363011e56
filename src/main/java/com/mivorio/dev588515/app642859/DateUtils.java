/*
 * Converts between Date and the app's stored text form, and reads feed dates by trying each known
 * pattern in turn. Each call builds its own SimpleDateFormat, so no formatter is shared between
 * threads.
 */
package com.mivorio.dev588515.app642859;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores them (yyyy-MM-dd HH:mm:ss, local time) and as feeds write them
 * (RFC 822 in RSS, ISO 8601 in Atom).
 */
public final class DateUtils {
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Order matters: parse stops at the first pattern that accepts the text, so the stored form is
     * tried first.
     */
    private static final String[] FORMATS = {STORED_FORMAT, "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    private DateUtils() {
    }

    public static String getCurrentDateString() {
        return format(new Date());
    }

    public static String format(Date date) {
        // Uses the device's default time zone, so the text carries no offset and parse reads it
        // back as local time.
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(date);
    }

    /**
     * Returns null when s is null or in none of the known formats.
     */
    public static Date parse(String s) {
        if (s != null) {
            for (String format : FORMATS) {
                try {
                    // DateFormat.parse(String) need not use the whole string, so an earlier,
                    // looser pattern can accept text that a later one would read more fully.
                    return new SimpleDateFormat(format, Locale.US).parse(s.trim());
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return null;
    }

    /**
     * For example "5 minutes ago", counted from now.
     */
    public static String formatRelative(Date date, Date now) {
        // Differences under a minute are still counted in minutes, because MINUTE_IN_MILLIS is the
        // minimum resolution.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
