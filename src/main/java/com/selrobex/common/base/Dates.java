/*
 * Formats and parses dates as text in UTC, building a strict SimpleDateFormat for each call and
 * trying a fixed list of patterns when parsing.
 */
package com.selrobex.common.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes dates as {@code xsd:date} and {@code xsd:dateTime} text (in UTC) and reads dates from such text.
 */
public final class Dates {

    /**
     * The longest patterns come first because parse accepts a matching prefix and ignores the
     * rest, so trying "yyyy-MM-dd" first would drop the time from any date-time.
     */
    private static final String[] FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddXXX", "yyyy-MM-dd"
    };

    private Dates() {
        throw new AssertionError();
    }

    private static SimpleDateFormat format(final String thePattern) {
        // Building a fresh formatter per call means no SimpleDateFormat instance is shared across
        // threads.
        final SimpleDateFormat aFormat = new SimpleDateFormat(thePattern);
        aFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        aFormat.setLenient(false);
        return aFormat;
    }

    /**
     * Returns the day of the date as {@code yyyy-MM-dd}.
     */
    public static String date(final Date theDate) {
        return format("yyyy-MM-dd").format(theDate);
    }

    /**
     * Returns the date as {@code yyyy-MM-ddTHH:mm:ss.SSSZ}.
     */
    public static String datetime(final Date theDate) {
        // In UTC, the XXX offset is written as Z.
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(theDate);
    }

    /**
     * Reads a date written as an {@code xsd:dateTime}, an {@code xsd:date} or {@code yyyy-MM-dd HH:mm:ss}; a time
     * without offset is in UTC.
     *
     * @throws IllegalArgumentException if the text is none of those
     */
    public static Date asDate(final String theText) {
        final String aText = theText.trim();
        for (String aPattern : FORMATS) {
            try {
                return format(aPattern).parse(aText);
            }
            catch (ParseException e) {
                // try the next one
            }
        }
        throw new IllegalArgumentException("Not a date: " + theText);
    }
}
