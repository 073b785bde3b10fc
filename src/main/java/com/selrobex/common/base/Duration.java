/*
 * Wraps a millisecond count in a comparable, serializable value whose text form comes from
 * Durations, so valueOf and toString use the same unit notation. Equality, ordering and hashing
 * use the millisecond count alone, so values parsed from 1m30s and 90s are equal.
 */
package com.selrobex.common.base;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * An immutable length of time, kept in milliseconds and written as text such as {@code 10s} or {@code 1h30m}
 * (see {@link Durations}).
 */
public final class Duration implements Comparable<Duration>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long mMillis;

    public Duration(final long theMillis) {
        mMillis = theMillis;
    }

    public Duration(final long theAmount, final TimeUnit theUnit) {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing,
        // e.g. for a huge number of days.
        this(theUnit.toMillis(theAmount));
    }

    /**
     * Parses a duration such as {@code 10s}, {@code 5m} or {@code 1h30m}.
     */
    public static Duration valueOf(final String theText) {
        return new Duration(Durations.parse(theText));
    }

    public long getMillis() {
        return mMillis;
    }

    @Override
    public int compareTo(final Duration theOther) {
        return Long.compare(mMillis, theOther.mMillis);
    }

    @Override
    public boolean equals(final Object theObj) {
        return theObj == this || (theObj instanceof Duration && ((Duration) theObj).mMillis == mMillis);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mMillis);
    }

    @Override
    public String toString() {
        return Durations.readable(mMillis);
    }
}
