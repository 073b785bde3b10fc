/*
 * Reads system properties as strings, booleans, ints or longs; every typed reader goes through
 * getProperty, so a SecurityException falls back to the default as well. Values that cannot be
 * parsed as numbers are logged as warnings and replaced by the default.
 */
package com.selrobex.common.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads system properties as typed values, falling back to a default when a property is not set or cannot be read.
 */
public final class SystemUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemUtil.class);

    private SystemUtil() {
        throw new AssertionError();
    }

    public static String getProperty(final String theName, final String theDefault) {
        try {
            return System.getProperty(theName, theDefault);
        }
        catch (SecurityException e) {
            return theDefault;
        }
    }

    public static boolean getPropertyAsBoolean(final String theName, final boolean theDefault) {
        final String aValue = getProperty(theName, null);
        // A blank value gives the default; any other value is true only if it is "true" ignoring
        // case, e.g. "yes" gives false.
        return aValue == null || aValue.trim().isEmpty() ? theDefault : Boolean.parseBoolean(aValue.trim());
    }

    public static int getPropertyAsInt(final String theName, final int theDefault) {
        final String aValue = getProperty(theName, null);
        if (aValue != null) {
            try {
                // Surrounding spaces are allowed; a blank value fails to parse, so unlike the
                // boolean reader it is logged before the default is returned.
                return Integer.parseInt(aValue.trim());
            }
            catch (NumberFormatException e) {
                LOGGER.warn("Invalid integer value {} for system property {}, using {}", aValue, theName, theDefault);
            }
        }
        return theDefault;
    }

    public static long getPropertyAsLong(final String theName, final long theDefault) {
        final String aValue = getProperty(theName, null);
        if (aValue != null) {
            try {
                // Same rules as getPropertyAsInt, with the range of a long.
                return Long.parseLong(aValue.trim());
            }
            catch (NumberFormatException e) {
                LOGGER.warn("Invalid long value {} for system property {}, using {}", aValue, theName, theDefault);
            }
        }
        return theDefault;
    }
}
