/*
 * Formats milliseconds as clock-style text, each constant choosing whether a millisecond part
 * follows.
 */
package com.selrobex.common.timer;

import java.util.concurrent.TimeUnit;

/**
 * Formats of a duration given in milliseconds.
 */
public enum DurationFormat {

    /** hours, minutes and seconds: {@code 01:02:03} */
    SHORT(false),

    /** hours, minutes, seconds and milliseconds: {@code 01:02:03.004} */
    LONG(true);

    private final boolean mMillis;

    DurationFormat(final boolean theMillis) {
        mMillis = theMillis;
    }

    public String format(final long theMillis) {
        // Works on the absolute value and puts the sign back in front, so -1500 gives
        // "-00:00:01.500" in LONG.
        final long aMillis = Math.abs(theMillis);
        // Hours are not wrapped at 24 and widen past two digits: 3723004 ms is 01:02:03.004, and
        // 90000000 ms is 25:00:00.
        final long aHours = TimeUnit.MILLISECONDS.toHours(aMillis);
        final long aMinutes = TimeUnit.MILLISECONDS.toMinutes(aMillis) % 60;
        final long aSeconds = TimeUnit.MILLISECONDS.toSeconds(aMillis) % 60;
        final String aResult = mMillis
                               ? String.format("%02d:%02d:%02d.%03d", aHours, aMinutes, aSeconds, aMillis % 1000)
                               : String.format("%02d:%02d:%02d", aHours, aMinutes, aSeconds);
        return theMillis < 0 ? "-" + aResult : aResult;
    }
}
