/*
 * Converts between millisecond counts and a compact unit notation. parse walks the text part by
 * part, each part a number with an optional unit, and sums the parts; readable breaks a count down
 * from days to milliseconds, so its output can be parsed back.
 */
package com.selrobex.common.base;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes durations in milliseconds as text such as {@code 10s}, {@code 5m}, {@code 1h30m} or
 * {@code 250ms}. The units are {@code ms}, {@code s}, {@code m}, {@code h} and {@code d}; a number without a unit is
 * a number of milliseconds.
 */
public final class Durations {

    /**
     * The alternation lists ms before m so that 250ms is read as milliseconds rather than 250
     * minutes followed by a stray s; whitespace around a part belongs to its match, which lets 1h
     * 30m parse.
     */
    private static final Pattern PART = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*(ms|s|m|h|d)?\\s*", Pattern.CASE_INSENSITIVE);

    private Durations() {
        throw new AssertionError();
    }

    /**
     * Parses a duration such as {@code 10s} or {@code 1h 30m} to milliseconds.
     *
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static long parse(final String theText) {
        final String aText = theText == null ? "" : theText.trim();
        if (aText.isEmpty()) {
            throw new IllegalArgumentException("Empty duration");
        }

        final Matcher aMatcher = PART.matcher(aText);
        long aMillis = 0;
        int aPos = 0;
        while (aPos < aText.length()) {
            // find restarts at aPos, and a match that begins later means characters were skipped,
            // e.g. 10x5s fails at x; every match needs a digit, so aPos always advances.
            if (!aMatcher.find(aPos) || aMatcher.start() != aPos) {
                throw new IllegalArgumentException("Invalid duration: " + theText);
            }
            final double aAmount = Double.parseDouble(aMatcher.group(1));
            final String aUnit = aMatcher.group(2) == null ? "ms" : aMatcher.group(2).toLowerCase(Locale.ROOT);
            // Fractions are rounded per part: 1.5h gives 1.5 × 3600000 = 5400000 ms.
            aMillis += Math.round(aAmount * unitMillis(aUnit));
            aPos = aMatcher.end();
        }
        return aMillis;
    }

    private static long unitMillis(final String theUnit) {
        switch (theUnit) {
            case "d": return TimeUnit.DAYS.toMillis(1);
            case "h": return TimeUnit.HOURS.toMillis(1);
            case "m": return TimeUnit.MINUTES.toMillis(1);
            case "s": return TimeUnit.SECONDS.toMillis(1);
            default: return 1;
        }
    }

    /**
     * Writes a duration in milliseconds in the form read by {@link #parse(String)}, e.g. {@code 1h30m} or
     * {@code 2s500ms}.
     */
    public static String readable(final long theMillis) {
        if (theMillis == 0) {
            return "0ms";
        }
        final StringBuilder aBuilder = new StringBuilder(theMillis < 0 ? "-" : "");
        long aRest = Math.abs(theMillis);
        final String[] aUnits = { "d", "h", "m", "s", "ms" };
        for (String aUnit : aUnits) {
            final long aUnitMillis = unitMillis(aUnit);
            // For 5400000 ms, d is skipped, 1h is taken leaving 1800000, then 30m leaving 0,
            // giving 1h30m; units with a zero count are left out.
            if (aRest >= aUnitMillis) {
                aBuilder.append(aRest / aUnitMillis).append(aUnit);
                aRest %= aUnitMillis;
            }
        }
        return aBuilder.toString();
    }
}
