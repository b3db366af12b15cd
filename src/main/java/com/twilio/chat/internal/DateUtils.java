package com.twilio.chat.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the ISO 8601 date-times that native code hands over.
 */
public final class DateUtils {
    private DateUtils() {}

    /**
     * Parses "2020-01-31T12:00:00Z" or "2020-01-31T12:00:00.000Z" (any zone offset).
     *
     * @return the date, or null for a null, empty or unreadable string
     */
    public static Date parseIso8601DateTime(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) {
            return null;
        }
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(dateTime);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
