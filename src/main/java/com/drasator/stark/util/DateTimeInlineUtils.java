/*
 * inline() ORs each calendar field into its own bit range above the caller's tag bits, after
 * rejecting values whose fields would overflow those ranges. The extract methods undo this by
 * shifting right and masking. The width constants below drive both directions, so changing one
 * width moves every field above it.
 */
package com.drasator.stark.util;

import com.drasator.stark.XMLCalendar;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeConstants;

/**
 * Packs an xsd:date or xsd:dateTime into the 59 low bits of a long, so that for the same time zone the
 * order of the longs is the order of the values. From the high bits to the low ones: year (12 bits,
 * 0 to 4095), month (4), day (5), hour (5), minute (6), milliseconds of the minute (16) and the time zone
 * offset in minutes plus 840 (11; all ones when there is no time zone). A date has hour, minute and
 * milliseconds 0.
 */
public final class DateTimeInlineUtils {

    private static final int TZ_BITS = 11;
    private static final int MILLIS_BITS = 16;
    private static final int MINUTE_BITS = 6;
    private static final int HOUR_BITS = 5;
    private static final int DAY_BITS = 5;
    private static final int MONTH_BITS = 4;
    private static final int YEAR_BITS = 12;

    private static final int TZ_SHIFT = 0;
    /**
     * Shifts build up from the low end: millis at 11, minute 27, hour 33, day 38, month 43 and
     * year 47, so the year ends at bit 58.
     */
    private static final int MILLIS_SHIFT = TZ_SHIFT + TZ_BITS;
    private static final int MINUTE_SHIFT = MILLIS_SHIFT + MILLIS_BITS;
    private static final int HOUR_SHIFT = MINUTE_SHIFT + MINUTE_BITS;
    private static final int DAY_SHIFT = HOUR_SHIFT + HOUR_BITS;
    private static final int MONTH_SHIFT = DAY_SHIFT + DAY_BITS;
    private static final int YEAR_SHIFT = MONTH_SHIFT + MONTH_BITS;

    /**
     * Offsets from -840 to +840 minutes, that is -14:00 to +14:00, map to 0 through 1680.
     */
    private static final int TZ_OFFSET = 840;
    /**
     * This is 2047, above any stored offset, so it cannot collide with a real time zone.
     */
    private static final int TZ_UNDEFINED = (1 << TZ_BITS) - 1;

    private DateTimeInlineUtils() {
        throw new AssertionError();
    }

    /**
     * Packs the calendar into the low bits of {@code theInlined}, whose high bits (the type tag) are kept.
     *
     * @throws IllegalArgumentException if the value cannot be packed (no year, month or day, a year
     *                                  outside 0 to 4095, an eon, or a fraction of a second finer than
     *                                  milliseconds)
     */
    public static long inline(final XMLCalendar theCalendar, final long theInlined) {
        final int aYear = theCalendar.getYear();
        final int aMonth = theCalendar.getMonth();
        final int aDay = theCalendar.getDay();
        if (theCalendar.getEon() != null || aYear == DatatypeConstants.FIELD_UNDEFINED || aYear < 0 || aYear >= (1 << YEAR_BITS)
            || aMonth == DatatypeConstants.FIELD_UNDEFINED || aDay == DatatypeConstants.FIELD_UNDEFINED) {
            throw new IllegalArgumentException("Calendar value cannot be inlined");
        }

        // Missing time fields count as 0, so a date packs the same as midnight of that day in the
        // same zone.
        final int aHour = defined(theCalendar.getHour());
        final int aMinute = defined(theCalendar.getMinute());
        final int aSecond = defined(theCalendar.getSecond());
        int aMillis = 0;
        final BigDecimal aFraction = theCalendar.getFractionalSecond();
        // Fractions are turned into whole milliseconds: 0.5 becomes 500, while 0.0005 becomes 0.5
        // with scale 1 and is rejected.
        if (aFraction != null && aFraction.signum() != 0) {
            final BigDecimal aMillisDecimal = aFraction.movePointRight(3);
            if (aMillisDecimal.stripTrailingZeros().scale() > 0) {
                throw new IllegalArgumentException("Fractional seconds finer than milliseconds cannot be inlined");
            }
            aMillis = aMillisDecimal.intValueExact();
        }
        // Hour 24 is allowed and fits the 5-bit field. With seconds at most 59, the millisecond
        // field stays at or below 59999, under the 16-bit limit of 65535.
        if (aSecond > 59 || aHour > 24) {
            throw new IllegalArgumentException("Calendar value cannot be inlined");
        }

        final int aTimezone = theCalendar.getTimezone();
        // A +05:30 zone is 330 minutes and is stored as 1170; UTC is stored as 840.
        final long aTz = aTimezone == DatatypeConstants.FIELD_UNDEFINED ? TZ_UNDEFINED : aTimezone + TZ_OFFSET;
        if (aTz < 0 || aTz > TZ_UNDEFINED) {
            throw new IllegalArgumentException("Time zone cannot be inlined");
        }

        // Fields are ORed into theInlined, so its low 59 bits must be zero. For example,
        // 10:30:45.5 UTC puts 10 in hour, 30 in minute, 45500 in millis and 840 in the zone field.
        return theInlined
               | ((long) aYear << YEAR_SHIFT)
               | ((long) aMonth << MONTH_SHIFT)
               | ((long) aDay << DAY_SHIFT)
               | ((long) aHour << HOUR_SHIFT)
               | ((long) aMinute << MINUTE_SHIFT)
               | ((long) (aSecond * 1000 + aMillis) << MILLIS_SHIFT)
               | (aTz << TZ_SHIFT);
    }

    private static int defined(final int theField) {
        return theField == DatatypeConstants.FIELD_UNDEFINED ? 0 : theField;
    }

    private static int field(final long theInlined, final int theShift, final int theBits) {
        // An unsigned shift followed by a mask of theBits ones, such as 0xFFFF for 16 bits, so the
        // tag bits above never leak into the result.
        return (int) ((theInlined >>> theShift) & ((1L << theBits) - 1));
    }

    public static int extractYears(final long theInlined) {
        return field(theInlined, YEAR_SHIFT, YEAR_BITS);
    }

    public static int extractMonths(final long theInlined) {
        return field(theInlined, MONTH_SHIFT, MONTH_BITS);
    }

    public static int extractDays(final long theInlined) {
        return field(theInlined, DAY_SHIFT, DAY_BITS);
    }

    public static int extractHours(final long theInlined) {
        return field(theInlined, HOUR_SHIFT, HOUR_BITS);
    }

    public static int extractMinutes(final long theInlined) {
        return field(theInlined, MINUTE_SHIFT, MINUTE_BITS);
    }

    /**
     * The milliseconds of the minute (seconds * 1000 + milliseconds).
     */
    public static int extractMillis(final long theInlined) {
        return field(theInlined, MILLIS_SHIFT, MILLIS_BITS);
    }

    /**
     * The time zone offset in minutes, or {@link DatatypeConstants#FIELD_UNDEFINED}.
     */
    public static int extractTimezone(final long theInlined) {
        final int aTz = field(theInlined, TZ_SHIFT, TZ_BITS);
        // Reverses the +840 shift, so a stored 1170 gives back 330.
        return aTz == TZ_UNDEFINED ? DatatypeConstants.FIELD_UNDEFINED : aTz - TZ_OFFSET;
    }
}
