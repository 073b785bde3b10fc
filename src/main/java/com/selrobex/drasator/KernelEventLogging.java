package com.selrobex.drasator;

import com.selrobex.common.base.DateTime;

import jakarta.xml.bind.DatatypeConverter;

import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Set;

import shadow.com.google.common.google.common.base.Joiner;

/**
 * A set of shared methods used to implement log filtering and display options.
 */
public class KernelEventLogging {

    /** Fields included by default: every field except FILE and QUERY. */
    public static final Set<Field> DEFAULT_FIELDS
      = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(Field.FILE, Field.QUERY)));

    /**
     * Supported fields to filter/display.
     */
    public enum Field {
        FILE,
        /** Timestamp. */
        TIME,
        /** Event type. */
        EVENT,
        /** Database. */
        DATABASE,
        /** User name. */
        USER,
        /** IP address. */
        IP,
        /** Event value. */
        VALUE,
        /** Query string for Query event type only. */
        QUERY,
        /** Event flags. */
        FLAGS
    }

    /**
     * Looks up a field by name, ignoring case. An unknown or null name throws
     * IllegalArgumentException.
     */
    public static Field getField(String fieldName) {
        return enumOf(Field.class, fieldName);
    }

    /**
     * Return the field value in string format.
     * @param theEvent Event to read fields from.
     * @param theField Field to read.
     * @return String representation of the field value.
     */
    public static String getFormattedFieldValue(KernelEvent theEvent, Field theField) {
        Object aValue = getFieldValue(theEvent, theField);

        // A missing value is returned as null, not as the text "null".
        if (aValue == null) {
            return null;
        } else {
            switch (theField) {
                case TIME:
                    // getFieldValue always yields a Calendar for TIME, so the cast holds. It
                    // prints in xsd:dateTime form.
                    return DatatypeConverter.printDateTime((Calendar) aValue);
                case FLAGS:
                    // Flags are joined with a trailing space, e.g. {A, B} gives "A, B ", and an
                    // empty set gives " ".
                    return Joiner.on(", ").join((Iterable) aValue) + " ";
                default:
                    return aValue.toString();
            }
        }
    }

    public static Object getFieldValue(KernelEvent theEvent, Field theField) {
        switch (theField) {
            case TIME: return new DateTime(theEvent.getTimestamp()).toCalendar();
            case FLAGS: return theEvent.getFlags();
            case EVENT: return theEvent.getType();
            case DATABASE: return theEvent.getDB();
            case USER: return theEvent.getUser();
            case IP: return theEvent.getIP();
            case VALUE: return theEvent.getValue();
            // Only a QueryInfo value carries query text. Any other event gives null, which callers
            // format as null.
            case QUERY: return (theEvent.getValue() instanceof QueryInfo) ? ((QueryInfo) theEvent.getValue()).getQuery() : null;
            // FILE has no case here, so reading it ends in this AssertionError.
            default: throw new AssertionError("Invalid field " + theField);
        }
    }

    /**
     * Parse field value from string value
     */
    public static Object parseFieldValue(Field theField, String theValue) {
        switch (theField) {
            case TIME: return parseDate(theValue);
            // Parses one flag name, not a list.
            case FLAGS: return enumOf(KernelEvent.Flags.class, theValue);
            case EVENT: return enumOf(KernelEventType.class, theValue);
            case VALUE: throw new UnsupportedOperationException("Filters cannot be defined on the 'value' field");
            // DATABASE, USER, IP, QUERY and FILE are matched as the raw string.
            default: return theValue;
        }
    }

    /**
     * Parse a date/time string, falling back to a plain date
     * @param theStr String representation of date/time
     */
    private static GregorianCalendar parseDate(String theStr) {
        try {
            // A full date-time is tried first, then a plain date. Both results are cast to
            // GregorianCalendar.
            return (GregorianCalendar) DatatypeConverter.parseDateTime(theStr);
        } catch (Exception e) {
            try {
                return (GregorianCalendar) DatatypeConverter.parseDate(theStr);
            } catch (Exception e1) { /* Ignore */ }
        }
        // Reached only when neither form parses.
        throw new IllegalArgumentException("Invalid date/time value: " + theStr);
    }

    /**
     * Parse enum by matching its value in a case-insensitive way.
     */
    private static <T extends Enum<T>, E extends Enum<E>> T enumOf(Class<T> theClass, String theName) {
        try {
            // The exact name is tried first. Any failure, including a null name, falls through to
            // the case-insensitive scan.
            return Enum.valueOf(theClass, theName);
        } catch (Exception e) { /* Ignore */ }
        for (T aEnum : theClass.getEnumConstants()) {
            if (aEnum.name().equalsIgnoreCase(theName)) {
                return aEnum;
            }
        }
        throw new IllegalArgumentException("Not a valid " + theClass.getSimpleName() + ": " + theName);
    }
}
