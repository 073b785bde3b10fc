/*
 * Sorts datatypes into integer, numeric, calendar and duration groups, checks labels against each
 * datatype's lexical rules, and turns valid labels into canonical form. A label is trimmed and
 * then goes through a regular expression, a BigInteger range check for the bounded integer types,
 * or a full parse through Values.DATATYPE_FACTORY for date/time types. Any
 * IllegalArgumentException from parsing counts as invalid. normalize always runs the matching
 * validity check before converting, so the conversions can assume well-formed input. All state is
 * immutable static data.
 */
package com.drasator.stark;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The XML Schema datatypes: their groups, the validation of labels and their canonical forms.
 */
public final class XMLDatatypes {

    /**
     * The integer datatypes: xsd:integer and the types derived from it.
     */
    public static final Set<Datatype> INTEGERS = Sets.immutableEnumSet(EnumSet.of(Datatype.INTEGER, Datatype.LONG, Datatype.INT, Datatype.SHORT, Datatype.BYTE,
                                                                                  Datatype.NON_POSITIVE_INTEGER, Datatype.NEGATIVE_INTEGER,
                                                                                  Datatype.NON_NEGATIVE_INTEGER, Datatype.POSITIVE_INTEGER,
                                                                                  Datatype.UNSIGNED_LONG, Datatype.UNSIGNED_INT, Datatype.UNSIGNED_SHORT,
                                                                                  Datatype.UNSIGNED_BYTE));

    /**
     * The numeric datatypes: the integers, xsd:decimal, xsd:float and xsd:double.
     */
    public static final Set<Datatype> NUMERICS = Sets.immutableEnumSet(Sets.union(INTEGERS, EnumSet.of(Datatype.DECIMAL, Datatype.FLOAT, Datatype.DOUBLE)));

    /**
     * The date and time datatypes.
     */
    public static final Set<Datatype> CALENDAR = Sets.immutableEnumSet(EnumSet.of(Datatype.DATETIME, Datatype.DATETIMESTAMP, Datatype.DATE, Datatype.TIME,
                                                                                  Datatype.GYEARMONTH, Datatype.GYEAR, Datatype.GMONTHDAY, Datatype.GDAY,
                                                                                  Datatype.GMONTH));

    /**
     * The duration datatypes.
     */
    public static final Set<Datatype> DURATIONS = Sets.immutableEnumSet(EnumSet.of(Datatype.DURATION, Datatype.DURATION_DAYTIME, Datatype.DURATION_YEARMONTH));

    /**
     * The IRI of the datatype of each kind of {@link XMLGregorianCalendar#getXMLSchemaType() calendar}.
     */
    public static final Map<QName, IRI> CALENDAR_TYPES = ImmutableMap.<QName, IRI>builder()
                                                                      .put(DatatypeConstants.DATETIME, Datatype.DATETIME.iri())
                                                                      .put(DatatypeConstants.DATE, Datatype.DATE.iri())
                                                                      .put(DatatypeConstants.TIME, Datatype.TIME.iri())
                                                                      .put(DatatypeConstants.GYEARMONTH, Datatype.GYEARMONTH.iri())
                                                                      .put(DatatypeConstants.GYEAR, Datatype.GYEAR.iri())
                                                                      .put(DatatypeConstants.GMONTHDAY, Datatype.GMONTHDAY.iri())
                                                                      .put(DatatypeConstants.GDAY, Datatype.GDAY.iri())
                                                                      .put(DatatypeConstants.GMONTH, Datatype.GMONTH.iri())
                                                                      .build();

    /**
     * An optional sign and then one or more digits, so "+0042" and "-7" match but "", "+" and
     * "1.0" do not; callers trim the label first.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

    /**
     * An optional sign, with digits on either side of an optional point and at least one digit
     * somewhere: "5.", ".5" and "-3.25" match, "." alone does not, and no exponent is allowed.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

    /**
     * The decimal form with an optional exponent such as "1.5e-3", or the special values "INF",
     * "+INF", "-INF" and "NaN"; "-NaN" and lower-case "inf" do not match.
     */
    private static final Pattern DOUBLE = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?|[+-]?INF|NaN");

    /**
     * The lookahead after P demands a digit or T, and the one after T demands a digit, so "P" and
     * "PT" are rejected while "P1Y2M3DT4H5M6.5S" and "-PT0.5S" match; only seconds may carry a
     * fraction.
     */
    private static final Pattern DURATION = Pattern.compile("-?P(?=[0-9T])([0-9]+Y)?([0-9]+M)?([0-9]+D)?(T(?=[0-9])([0-9]+H)?([0-9]+M)?([0-9]+(\\.[0-9]+)?S)?)?");

    /**
     * The full duration form without the year and month parts, so "P1D" and "PT2H" match but "P1M"
     * does not, because here an M can only follow T.
     */
    private static final Pattern DURATION_DAYTIME = Pattern.compile("-?P(?=[0-9T])([0-9]+D)?(T(?=[0-9])([0-9]+H)?([0-9]+M)?([0-9]+(\\.[0-9]+)?S)?)?");

    /**
     * Years and months only, with a digit required after P: "P1Y", "P3M" and "-P1Y6M" match, "P"
     * and "P1D" do not.
     */
    private static final Pattern DURATION_YEARMONTH = Pattern.compile("-?P(?=[0-9])([0-9]+Y)?([0-9]+M)?");

    /**
     * Matches a label ending in "Z" or in an offset such as "+05:30"; isValid uses it to require
     * the explicit timezone of xsd:dateTimeStamp.
     */
    private static final Pattern TIMEZONE = Pattern.compile(".*(Z|[+-][0-9]{2}:[0-9]{2})");

    /**
     * Static methods only; the throw stops instantiation even through reflection.
     */
    private XMLDatatypes() {
        throw new AssertionError();
    }

    public static boolean isNumericDatatype(final Datatype theDatatype) {
        // Null gives false before the set is consulted.
        return theDatatype != null && NUMERICS.contains(theDatatype);
    }

    public static boolean isIntegerDatatype(final Datatype theDatatype) {
        return theDatatype != null && INTEGERS.contains(theDatatype);
    }

    public static boolean isDecimalDatatype(final Datatype theDatatype) {
        // Only xsd:decimal itself; the integer types derived from it are answered by
        // isIntegerDatatype.
        return theDatatype == Datatype.DECIMAL;
    }

    public static boolean isFloatingPointDatatype(final Datatype theDatatype) {
        return theDatatype == Datatype.FLOAT || theDatatype == Datatype.DOUBLE;
    }

    public static boolean isCalendarDatatype(final Datatype theDatatype) {
        return theDatatype != null && CALENDAR.contains(theDatatype);
    }

    public static boolean isDurationDatatype(final Datatype theDatatype) {
        return theDatatype != null && DURATIONS.contains(theDatatype);
    }

    public static boolean isValidInteger(@Nonnull final String theLabel) {
        // Trimming makes " 12 " valid; an empty or blank label fails because the pattern needs a
        // digit.
        return INTEGER.matcher(theLabel.trim()).matches();
    }

    public static boolean isValidNegativeInteger(@Nonnull final String theLabel) {
        // The syntax check runs first, so integer() only sees labels it can parse; "-0" passes the
        // pattern but has signum 0 and is rejected.
        return isValidInteger(theLabel) && integer(theLabel).signum() < 0;
    }

    public static boolean isValidDecimal(@Nonnull final String theLabel) {
        return DECIMAL.matcher(theLabel.trim()).matches();
    }

    public static boolean isValidDouble(@Nonnull final String theLabel) {
        return DOUBLE.matcher(theLabel.trim()).matches();
    }

    /**
     * Whether the label is a valid lexical form of the datatype. Labels of datatypes not checked here
     * ({@link Datatype#UDF}, the string types) are valid.
     */
    public static boolean isValid(@Nonnull final String theLabel, @Nonnull final Datatype theDatatype) {
        // Trimmed once here, so every branch below sees the trimmed label, though several helpers
        // trim again.
        final String aLabel = theLabel.trim();
        try {
            switch (theDatatype) {
                case BOOLEAN:
                    // Only these four exact spellings are accepted; "TRUE" or "yes" are invalid.
                    return aLabel.equals("true") || aLabel.equals("false") || aLabel.equals("1") || aLabel.equals("0");
                case DECIMAL:
                    return isValidDecimal(aLabel);
                case FLOAT:
                case DOUBLE:
                    return isValidDouble(aLabel);
                case INTEGER:
                    return isValidInteger(aLabel);
                case LONG:
                    // Range checks go through BigInteger, so a label such as "9223372036854775808"
                    // is compared exactly instead of overflowing a long.
                    return isValidInteger(aLabel) && inRange(aLabel, Long.MIN_VALUE, Long.MAX_VALUE);
                case INT:
                    return isValidInteger(aLabel) && inRange(aLabel, Integer.MIN_VALUE, Integer.MAX_VALUE);
                case SHORT:
                    return isValidInteger(aLabel) && inRange(aLabel, Short.MIN_VALUE, Short.MAX_VALUE);
                case BYTE:
                    return isValidInteger(aLabel) && inRange(aLabel, Byte.MIN_VALUE, Byte.MAX_VALUE);
                case NON_POSITIVE_INTEGER:
                    // integer() is reached only after the syntax check; "-0" counts as
                    // non-positive and "+0" as non-negative because both have signum 0.
                    return isValidInteger(aLabel) && integer(aLabel).signum() <= 0;
                case NEGATIVE_INTEGER:
                    return isValidNegativeInteger(aLabel);
                case NON_NEGATIVE_INTEGER:
                    return isValidInteger(aLabel) && integer(aLabel).signum() >= 0;
                case POSITIVE_INTEGER:
                    return isValidInteger(aLabel) && integer(aLabel).signum() > 0;
                case UNSIGNED_LONG:
                    // A non-negative value with bitLength at most 64 is at most 2^64 - 1, which no
                    // long bound can express: "18446744073709551615" passes, and
                    // "18446744073709551616" (bitLength 65) fails.
                    return isValidInteger(aLabel) && integer(aLabel).signum() >= 0 && integer(aLabel).bitLength() <= 64;
                case UNSIGNED_INT:
                    // The upper bound 2^32 - 1 exceeds int, hence the long literal.
                    return isValidInteger(aLabel) && inRange(aLabel, 0, 4294967295L);
                case UNSIGNED_SHORT:
                    return isValidInteger(aLabel) && inRange(aLabel, 0, 65535);
                case UNSIGNED_BYTE:
                    return isValidInteger(aLabel) && inRange(aLabel, 0, 255);
                case DURATION:
                    // Duration labels are checked by pattern only, without parsing.
                    return DURATION.matcher(aLabel).matches();
                case DURATION_DAYTIME:
                    return DURATION_DAYTIME.matcher(aLabel).matches();
                case DURATION_YEARMONTH:
                    return DURATION_YEARMONTH.matcher(aLabel).matches();
                case DATETIMESTAMP:
                    // A dateTimeStamp is a dateTime that must also end in a timezone:
                    // "2000-01-01T00:00:00Z" passes, and the same label without Z fails.
                    return TIMEZONE.matcher(aLabel).matches() && isCalendarOf(aLabel, DatatypeConstants.DATETIME);
                case DATETIME:
                    // Parsing alone is not enough: "2000-01-01" parses, but its schema type is
                    // DATE, so isCalendarOf rejects it for DATETIME.
                    return isCalendarOf(aLabel, DatatypeConstants.DATETIME);
                case DATE:
                    return isCalendarOf(aLabel, DatatypeConstants.DATE);
                case TIME:
                    return isCalendarOf(aLabel, DatatypeConstants.TIME);
                case GYEARMONTH:
                    return isCalendarOf(aLabel, DatatypeConstants.GYEARMONTH);
                case GYEAR:
                    return isCalendarOf(aLabel, DatatypeConstants.GYEAR);
                case GMONTHDAY:
                    return isCalendarOf(aLabel, DatatypeConstants.GMONTHDAY);
                case GDAY:
                    return isCalendarOf(aLabel, DatatypeConstants.GDAY);
                case GMONTH:
                    return isCalendarOf(aLabel, DatatypeConstants.GMONTH);
                default:
                    // Strings, UDF and every other datatype accept any label.
                    return true;
            }
        }
        catch (IllegalArgumentException e) {
            // Parse failures from the date/time factory end here as invalid, and so does
            // NumberFormatException from BigInteger, which is a subclass.
            return false;
        }
    }

    private static boolean isCalendarOf(final String theLabel, final QName theType) {
        // getXMLSchemaType derives the type from which fields the parsed label set, so this checks
        // the label's shape and not only whether it parses.
        return parseCalendar(theLabel).getXMLSchemaType().equals(theType);
    }

    private static BigInteger integer(final String theLabel) {
        // Trims and drops one leading plus, so "+007" becomes BigInteger 7 and prints as "7"; the
        // label must already be validated, since anything else throws NumberFormatException.
        final String aLabel = theLabel.trim();
        return new BigInteger(aLabel.startsWith("+") ? aLabel.substring(1) : aLabel);
    }

    private static boolean inRange(final String theLabel, final long theMin, final long theMax) {
        final BigInteger aValue = integer(theLabel);
        // Both bounds are inclusive and compared as BigInteger, so labels far outside the long
        // range still compare correctly.
        return aValue.compareTo(BigInteger.valueOf(theMin)) >= 0 && aValue.compareTo(BigInteger.valueOf(theMax)) <= 0;
    }

    /**
     * Parses a date/time label.
     *
     * @throws IllegalArgumentException if the label is not a valid date/time
     */
    @Nonnull
    public static XMLGregorianCalendar parseCalendar(@Nonnull final String theLabel) {
        // The factory throws IllegalArgumentException for labels it cannot read, and isValid turns
        // that into false.
        return Values.DATATYPE_FACTORY.newXMLGregorianCalendar(theLabel.trim());
    }

    /**
     * The datatype of a duration: year-month or day-time duration when it only has those fields.
     */
    @Nonnull
    public static Datatype durationDatatype(@Nonnull final Duration theDuration) {
        // A field counts when it appears in the value even if it is zero, so "P0Y" is a year-month
        // duration.
        final boolean hasYearMonth = theDuration.isSet(DatatypeConstants.YEARS) || theDuration.isSet(DatatypeConstants.MONTHS);
        final boolean hasDayTime = theDuration.isSet(DatatypeConstants.DAYS) || theDuration.isSet(DatatypeConstants.HOURS)
                                   || theDuration.isSet(DatatypeConstants.MINUTES) || theDuration.isSet(DatatypeConstants.SECONDS);
        // P1Y2M gives DURATION_YEARMONTH and PT5M gives DURATION_DAYTIME, while P1YT1H has both
        // kinds and falls through to DURATION, as does a value with neither.
        if (hasYearMonth && !hasDayTime) {
            return Datatype.DURATION_YEARMONTH;
        }
        else if (hasDayTime && !hasYearMonth) {
            return Datatype.DURATION_DAYTIME;
        }
        return Datatype.DURATION;
    }

    /**
     * The canonical form of a boolean label: {@code true} or {@code false}.
     *
     * @throws IllegalArgumentException if the label is not a valid boolean
     */
    @Nonnull
    public static String normalizeBoolean(@Nonnull final String theLabel) {
        final String aLabel = theLabel.trim();
        // Accepts the same spellings as isValid for BOOLEAN and folds "1" and "0" into the word
        // forms.
        if (aLabel.equals("true") || aLabel.equals("1")) {
            return "true";
        }
        else if (aLabel.equals("false") || aLabel.equals("0")) {
            return "false";
        }
        throw new IllegalArgumentException("Not a legal boolean value: " + theLabel);
    }

    /**
     * The canonical form of a label of the datatype (booleans, numbers, date/times); labels of other
     * datatypes are returned as they are.
     *
     * @throws IllegalArgumentException if the label is not valid for the datatype
     */
    @Nonnull
    public static String normalize(@Nonnull final String theLabel, @Nonnull final Datatype theDatatype) {
        if (theDatatype == Datatype.BOOLEAN) {
            return normalizeBoolean(theLabel);
        }
        else if (isIntegerDatatype(theDatatype)) {
            // Validating against the exact datatype enforces its range, so "300" is rejected for
            // BYTE before any conversion.
            if (!isValid(theLabel, theDatatype)) {
                throw new IllegalArgumentException("Not a legal " + theDatatype + " value: " + theLabel);
            }
            // The canonical form drops the plus sign and leading zeros: "+0042" gives "42", and
            // "-0" gives "0".
            return integer(theLabel).toString();
        }
        else if (theDatatype == Datatype.DECIMAL) {
            if (!isValidDecimal(theLabel)) {
                throw new IllegalArgumentException("Not a legal decimal value: " + theLabel);
            }
            String aLabel = theLabel.trim();
            aLabel = aLabel.startsWith("+") ? aLabel.substring(1) : aLabel;
            // A trailing point gets a zero appended, so "5." becomes "5.0" before parsing.
            final BigDecimal aValue = new BigDecimal(aLabel.endsWith(".") ? aLabel + "0" : aLabel);
            // Zero at any scale becomes "0"; other values lose trailing zeros and are printed
            // without an exponent, so "+012.3400" gives "12.34", and "100" is stripped to 1E+2 but
            // written out as "100".
            final String aPlain = aValue.signum() == 0 ? "0" : aValue.stripTrailingZeros().toPlainString();
            // A whole number gains ".0", so "100" ends as "100.0" and zero as "0.0".
            return aPlain.indexOf('.') < 0 ? aPlain + ".0" : aPlain;
        }
        else if (isFloatingPointDatatype(theDatatype)) {
            if (!isValidDouble(theLabel)) {
                throw new IllegalArgumentException("Not a legal " + theDatatype + " value: " + theLabel);
            }
            // normalizeDouble expects the trimmed label that the pattern has just accepted.
            return normalizeDouble(theLabel.trim());
        }
        else if (isCalendarDatatype(theDatatype)) {
            if (!isValid(theLabel, theDatatype)) {
                throw new IllegalArgumentException("Not a legal " + theDatatype + " value: " + theLabel);
            }
            // The calendar's own lexical form is taken as canonical, after the label has been
            // checked to have the right schema type.
            return parseCalendar(theLabel).toXMLFormat();
        }
        else if (isDurationDatatype(theDatatype)) {
            if (!isValid(theLabel, theDatatype)) {
                throw new IllegalArgumentException("Not a legal " + theDatatype + " value: " + theLabel);
            }
            // Duration.toString gives the lexical form rebuilt from the parsed fields.
            return Values.DATATYPE_FACTORY.newDuration(theLabel.trim()).toString();
        }
        // Any other datatype returns the label unchanged and untrimmed, without a check.
        return theLabel;
    }

    /**
     * The canonical form of an xsd:double: a mantissa with one digit before the point and an exponent,
     * e.g. {@code 1.5E2}; {@code INF}, {@code -INF} and {@code NaN} as they are.
     */
    private static String normalizeDouble(final String theLabel) {
        // The special values are handled before BigDecimal, which cannot parse them; a plus sign
        // is dropped from INF.
        if (theLabel.equals("INF") || theLabel.equals("+INF")) {
            return "INF";
        }
        else if (theLabel.equals("-INF") || theLabel.equals("NaN")) {
            return theLabel;
        }
        // The plus is removed and a bare point gets a digit before BigDecimal parses the label:
        // "1.e5" becomes "1.0e5", and "2." becomes "2.0".
        String aLabel = theLabel.startsWith("+") ? theLabel.substring(1) : theLabel;
        aLabel = aLabel.replace(".e", ".0e").replace(".E", ".0E");
        if (aLabel.endsWith(".")) {
            aLabel = aLabel + "0";
        }
        final BigDecimal aValue = new BigDecimal(aLabel);
        // BigDecimal has no negative zero, so the sign is read from the label: "-0.0" gives
        // "-0.0E0", and "0e10" gives "0.0E0".
        if (aValue.signum() == 0) {
            return aLabel.startsWith("-") ? "-0.0E0" : "0.0E0";
        }
        final BigDecimal aStripped = aValue.stripTrailingZeros();
        // The decimal exponent of the leading digit: 150 strips to 15 with scale -1 and precision
        // 2, giving 2 - (-1) - 1 = 2; 0.00125 (125, scale 5, precision 3) gives -3.
        final int aExponent = aStripped.precision() - aStripped.scale() - 1;
        // Shifting by that exponent leaves one digit before the point, so 150 gives "1.5" and
        // 0.00125 gives "1.25", and the results are "1.5E2" and "1.25E-3".
        String aMantissa = aStripped.movePointLeft(aExponent).toPlainString();
        if (aMantissa.indexOf('.') < 0) {
            // A single-digit mantissa gains ".0", so "7" ends as "7.0E0".
            aMantissa = aMantissa + ".0";
        }
        return aMantissa + "E" + aExponent;
    }
}
