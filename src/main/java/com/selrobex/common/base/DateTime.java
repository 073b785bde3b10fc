/*
 * Wraps epoch milliseconds as an immutable, comparable value whose equality, ordering and hash all
 * come from that one long; valueOf parses text and toString writes ISO-8601 in UTC.
 */
package com.selrobex.common.base;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An immutable point in time with millisecond precision, written as an {@code xsd:dateTime} in UTC, e.g.
 * {@code 2024-05-01T10:15:30.123Z}.
 */
public final class DateTime implements Comparable<DateTime>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long mTime;

    public DateTime(final long theTime) {
        mTime = theTime;
    }

    public static DateTime now() {
        return new DateTime(System.currentTimeMillis());
    }

    /**
     * Parses an {@code xsd:dateTime} (with or without offset; UTC if none) or a number of milliseconds since the
     * epoch.
     */
    public static DateTime valueOf(final String theText) {
        final String aText = theText.trim();
        // Only digits with an optional minus sign are read as milliseconds, so "-5" means five
        // milliseconds before the epoch; too many digits throw NumberFormatException.
        if (aText.matches("-?\\d+")) {
            return new DateTime(Long.parseLong(aText));
        }
        try {
            // Text with an offset parses here; on failure the text is retried as a local date-time
            // taken in UTC, and that attempt's exception propagates if it fails too.
            return new DateTime(OffsetDateTime.parse(aText).toInstant().toEpochMilli());
        }
        catch (RuntimeException e) {
            return new DateTime(java.time.LocalDateTime.parse(aText).toInstant(ZoneOffset.UTC).toEpochMilli());
        }
    }

    /**
     * Returns the milliseconds since the epoch.
     */
    public long getTime() {
        return mTime;
    }

    public Calendar toCalendar() {
        // The calendar is in UTC, so its fields match toString.
        final GregorianCalendar aCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        aCalendar.setTimeInMillis(mTime);
        return aCalendar;
    }

    @Override
    public int compareTo(final DateTime theOther) {
        return Long.compare(mTime, theOther.mTime);
    }

    @Override
    public boolean equals(final Object theObj) {
        return theObj == this || (theObj instanceof DateTime && ((DateTime) theObj).mTime == mTime);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mTime);
    }

    @Override
    public String toString() {
        // ISO_INSTANT writes the milliseconds only when they are non-zero, so whole seconds print
        // without a fraction.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(mTime));
    }
}
