/*
 * Formats counts with decimal units of 1000 and parses them back. readable divides by 1000 until
 * the value is below 1000 or the unit is T, then prints one decimal without a trailing .0;
 * fromReadable applies the unit factor and returns a Long when the result is whole. Here B means
 * billion, unlike the byte suffix in Memory.
 */
package com.selrobex.common.base;

import java.util.Locale;

/**
 * Writes and reads numbers in a short readable form: {@code 999}, {@code 2K}, {@code 1.5M}, {@code 3B}, {@code 1.2T}.
 */
public final class Numbers {

    private static final String UNITS = "KMBT";

    private Numbers() {
        throw new AssertionError();
    }

    public static String readable(final int theNumber) {
        return readable((long) theNumber);
    }

    /**
     * Writes the number with at most one decimal and a unit: K (thousand), M (million), B (billion), T (trillion).
     */
    public static String readable(final long theNumber) {
        final long aAbs = Math.abs(theNumber);
        if (aAbs < 1000) {
            return String.valueOf(theNumber);
        }
        double aValue = theNumber;
        int aUnit = -1;
        // 1500 gives 1.5 with aUnit 0, printed 1.5K; 2000000 gives 2.0 with aUnit 1, printed 2M.
        // Past T the value keeps growing, e.g. 5000T.
        while (Math.abs(aValue) >= 1000 && aUnit < UNITS.length() - 1) {
            aValue /= 1000;
            aUnit++;
        }
        return formatDecimal(aValue) + UNITS.charAt(aUnit);
    }

    static String formatDecimal(final double theValue) {
        // Locale.ROOT keeps the dot as decimal separator whatever the default locale is, so the
        // text can be parsed back.
        final String aResult = String.format(Locale.ROOT, "%.1f", theValue);
        return aResult.endsWith(".0") ? aResult.substring(0, aResult.length() - 2) : aResult;
    }

    /**
     * Reads a number written by {@link #readable(long)}; a number without unit is read as is.
     *
     * @return a {@link Long} if the value is integral, otherwise a {@link Double}
     * @throws NumberFormatException if the text is not such a number
     */
    public static Number fromReadable(final String theText) {
        // Commas are removed so thousands separators such as 1,234 read as 1234.
        String aText = theText.trim().replace(",", "");
        double aFactor = 1;
        if (!aText.isEmpty()) {
            final int aUnit = UNITS.indexOf(Character.toUpperCase(aText.charAt(aText.length() - 1)));
            if (aUnit >= 0) {
                aFactor = Math.pow(1000, aUnit + 1);
                aText = aText.substring(0, aText.length() - 1).trim();
            }
        }
        // Plain integers go straight to parseLong so large longs are not rounded through a double.
        if (aFactor == 1 && aText.matches("-?\\d+")) {
            return Long.parseLong(aText);
        }
        final double aValue = Double.parseDouble(aText) * aFactor;
        // 1.5M gives 1.5 × 1000000 = 1500000.0, returned as Long 1500000; 2.5 without a unit stays
        // a Double.
        return aValue == Math.rint(aValue) && !Double.isInfinite(aValue) && Math.abs(aValue) < Long.MAX_VALUE
               ? (Number) Long.valueOf((long) aValue)
               : (Number) Double.valueOf(aValue);
    }

    /**
     * Returns the text of the value, without decimals if it is an integral number.
     */
    public static String formatIfIntegral(final Object theValue) {
        if (theValue instanceof Double || theValue instanceof Float) {
            final double aValue = ((Number) theValue).doubleValue();
            // NaN fails the rint comparison and infinity is excluded, so both keep their usual
            // text; 3.0 prints as 3.
            if (aValue == Math.rint(aValue) && !Double.isInfinite(aValue)) {
                return String.valueOf((long) aValue);
            }
        }
        return String.valueOf(theValue);
    }

    /**
     * Returns whether the number is a floating point NaN.
     */
    public static boolean isNaN(final Number theNumber) {
        return (theNumber instanceof Double || theNumber instanceof Float) && Double.isNaN(theNumber.doubleValue());
    }
}
