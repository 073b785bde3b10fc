package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.impl.BooleanLiteral;

import jakarta.xml.bind.DatatypeConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>Utility class for various functions which are commonly used during the course of query evaluation.</p>
 */
public final class EvalUtil {

    /**
     * Built once at class load from the datatype enum sets and immutable afterwards.
     */
    private static final Set<IRI> INTEGER_DATATYPE_IRIS = toIRIs(XMLDatatypes.INTEGERS);

    private static final Set<IRI> CALENDAR_DATATYPE_IRIS = toIRIs(XMLDatatypes.CALENDAR);

    private static Set<IRI> toIRIs(Set<Datatype> theDatatypeSet) {
        // Maps each Datatype to its IRI and copies into an ImmutableSet, which collapses any
        // repeated IRI.
        return ImmutableSet.copyOf(theDatatypeSet.stream().map(Datatype::iri).iterator());
    }

    /**
     * Returns true iff this literal is a string literal, including xsd:string
     */
    public static boolean isStringLiteral(Literal theLiteral) {
        Datatype aDatatype = theLiteral.datatype();
        // LANG_STRING counts too, so a language-tagged literal such as "chat"@fr is a string
        // literal here.
        return aDatatype == Datatype.STRING ||
               aDatatype == Datatype.LANG_STRING;
    }

    /**
     * Returns true iff this is literal is a string literal, including xsd:string, when the literal is a datatype.
     */
    public static boolean isStringDatatype(Datatype theDatatype) {

        return theDatatype == Datatype.STRING ||
               theDatatype == Datatype.LANG_STRING;
    }

    /**
     * Returns true iff this literal is a string literal without a language, including xsd:string
     */
    public static boolean isSimpleLiteral(Literal theLiteral) {
        // CHECKSTYLE:OFF
        return !Literal.isLanguageLiteral(theLiteral) & Datatype.STRING == theLiteral.datatype();
        // CHECKSTYLE:ON
    }

    /**
     * Check if the given IRI is the IRI of a numeric datatype
     *
     * @param theIRI the IRI to check
     * @return true iff theIRI is a datatype IRI according to XMLDatatypes#isNumericDatatype
     */
    public static boolean isNumericDatatype(IRI theIRI) {
        return XMLDatatypes.isNumericDatatype(Datatype.of(theIRI));
    }

    /**
     * Conveinience method which acts as a workalike for XMLDatatypes#isNumericDatatype, but which checks against the
     * Stark Datatype enum instead of IRIs.
     *
     * @param theDatatype the datatype to check
     * @return true iff the datatype is a number type
     */
    public static boolean isNumericDatatype(Datatype theDatatype) {
        return XMLDatatypes.isNumericDatatype(theDatatype);
    }

    /**
     * Check if the given datatype IRI is that of xsd:long or xsd:unsignedLong.
     *
     * @param theDatatype the datatype IRI to check
     * @return true iff xsd:long or xsd:unsignedLong
     */
    public static boolean isLongDatatype(IRI theDatatype) {
        // Null gives false; any other IRI is compared with equals against the IRIs of the two long
        // datatypes.
        return theDatatype != null && (theDatatype.equals(Datatype.LONG.iri()) ||
                                       theDatatype.equals(Datatype.UNSIGNED_LONG.iri()));
    }

    /**
     * Check if the given datatype is xsd:decimal, or a subtype thereof
     *
     * @param theDatatype the datatype to check
     * @return true iff xsd:decimal or a subtype thereof
     */
    public static boolean isDecimalDatatype(Datatype theDatatype) {
        // Integer subtypes count as decimal, following the XSD derivation of xsd:integer from
        // xsd:decimal; e.g. xsd:int gives true.
        return theDatatype != null && ((theDatatype == Datatype.DECIMAL) || isIntegerDatatype(theDatatype));
    }

    /**
     * Check if the given datatype IRI is that of a subtype of xsd:integer
     *
     * @param theDatatype the datatype to check
     * @return true iff it's contained in XMLDatatypes.INTEGERS
     */
    public static boolean isIntegerDatatype(Datatype theDatatype) {
        return theDatatype != null && XMLDatatypes.INTEGERS.contains(theDatatype);
    }

    /**
     * Check if the given datatype is that of a floating point type, ie xsd:double or xsd:float.
     *
     * @param theDatatype the datatype IRI to check
     * @return true iff xsd:double or xsd:float
     */
    public static boolean isFloatingPointDatatype(Datatype theDatatype) {
        return theDatatype != null && (theDatatype == Datatype.DOUBLE || theDatatype == Datatype.FLOAT);
    }

    /**
     * Check if the given datatype IRI is that of a subtype of xsd:gYear/Month/MonthDay/Date/Time/DateTime.
     *
     * @param theDatatype the datatype IRI to check
     * @return true iff it's contained in XMLDatatypes.CALENDAR
     */
    public static boolean isCalendarDatatype(Datatype theDatatype) {
        return theDatatype != null && XMLDatatypes.CALENDAR.contains(theDatatype);
    }

    /**
     * Check if the given datatype is that of a boolean type, ie xsd:boolean.
     *
     * @param theDatatype the datatype IRI to check
     * @return true iff xsd:boolean
     */
    public static boolean isBooleanDatatype(Datatype theDatatype) {
        return theDatatype != null && (theDatatype == Datatype.BOOLEAN);
    }

    /**
     * <p>Check the effective boolean value (EBV) of a Value.</p>
     * <p>
     * String literals are true iff non-empty, booleans are true for "true" or "1", and numeric literals are true iff
     * non-zero. Anything else, including invalid numeric literals, is an error.
     * </p>
     *
     * @param theValue a Value, or null
     * @return the EBV of the value
     */
    public static ValueOrError.Boolean ebv(Value theValue) {
        // Null has no EBV: the result is Error, not False.
        if (theValue == null) {
            return ValueOrError.Boolean.Error;
        }

        // Identity checks against the shared boolean constants are a shortcut; other boolean
        // literals fall through to the label check below.
        if (BooleanLiteral.TRUE == theValue) {
            return ValueOrError.Boolean.True;
        }
        else if (BooleanLiteral.FALSE == theValue) {
            return ValueOrError.Boolean.False;
        }

        // Only literals have an EBV; IRIs and other non-literal values give Error.
        if (!(theValue instanceof Literal)) {
            return ValueOrError.Boolean.Error;
        }

        Literal aLiteral = (Literal) theValue;

        Datatype aDatatype = aLiteral.datatype();
        String aLabel = aLiteral.label();
        if (isStringLiteral(aLiteral)) {
            // Only the label length counts: "" gives False, while "0" and "false" as strings give
            // True.
            return aLabel.length() > 0 ? ValueOrError.Boolean.True : ValueOrError.Boolean.False;
        }
        else if (aDatatype == Datatype.BOOLEAN) {
            // Only "1" or "true" in any case give True; any other label, e.g. "yes" or an
            // untrimmed " true", gives False rather than Error.
            return !aLabel.equals("1") && !aLabel.equalsIgnoreCase("true") ? ValueOrError.Boolean.False : ValueOrError.Boolean.True;
        }
        else {
            // The label must parse as a long or double first; e.g. "abc"^^xsd:int gives Error.
            boolean isValidNumber = isValidNumber(aLabel);
            if (isValidNumber) {
                if (aDatatype == Datatype.DECIMAL) {
                    return ValueOrError.Boolean.of(Literal.decimalValue(aLiteral).compareTo(BigDecimal.ZERO) != 0);
                }
                else if (isFloatingPointDatatype(aDatatype)) {
                    return ValueOrError.Boolean.of(Literal.doubleValue(aLiteral) != 0.0d);
                }
                else if (isIntegerDatatype(aDatatype)) {
                    // Compared as BigInteger, so any integer label whose value is zero gives
                    // False.
                    return ValueOrError.Boolean.of(!Literal.integerValue(aLiteral).equals(BigInteger.ZERO));
                }
            }

            // Reached for labels that do not parse and for datatypes none of the branches handles,
            // even with a numeric label, e.g. "5"^^xsd:dateTime.
            return ValueOrError.Boolean.Error;
        }
    }

    /**
     * Return the EBV of a possible ValueOrError.  Unwraps the object if necessary.
     * See {@link #ebv(Value)}.
     *
     * @param theValue a possible ValueOrError, or null
     * @return the EBV of the value
     */
    public static ValueOrError.Boolean ebv(final ValueOrError theValue) {
        // Null is an error, matching ebv(Value).
        if (theValue == null) {
            return ValueOrError.Boolean.Error;
        }
        else if (theValue == ValueOrError.Boolean.True || theValue == ValueOrError.Boolean.False
                 || theValue == ValueOrError.Boolean.Error) {
            // The three Boolean constants are already an EBV and are returned unchanged; the cast
            // holds because they are ValueOrError.Boolean instances.
            return ((ValueOrError.Boolean) theValue);
        }
        else if (theValue.isError()) {
            // Any other error wrapper becomes Error here, before value() is called.
            return ValueOrError.Boolean.Error;
        }

        // Otherwise the wrapped Value is evaluated by the rules of ebv(Value).
        return ebv(theValue.value());
    }

    /**
     * <p>
     * Check if the string value is a valid number. Valid doubles are floating point values like .2, 2.3, 1e2, 1.1e2,
     * INF, NAN
     * @param theLabel
     * @return whether the string is a valid double value
     */
    public static boolean isValidNumber(final String theLabel) {
        if (theLabel == null) {
            return false;
        }
        // Trimmed first, so " 42 " counts as valid.
        String aValue = theLabel.trim();
        // parseLong is tried before parseDouble; a label too long for a long, e.g. twenty nines,
        // fails the first but passes the second and is still valid. NaN and INF pass through the
        // xsd:double form.
        try {
            // Try this since there might be something in the lexical space that's not
            // actually allowed. But for EBV we will allow anything
            DatatypeConverter.parseLong(aValue);
            return true;
        }
        catch (IllegalArgumentException ex) {
            try {
                DatatypeConverter.parseDouble(aValue);
                return true;
            }
            catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    /**
     * <p>
     * Check if the string value is a valid 1, 0, or truth boolean.
     * </p>
     * @param theValue
     * @return whether the string is a valid boolean value
     */
    private static boolean isValidBoolean(final String theValue) {
        if (theValue == null) {
            return false;
        }
        // Trimmed, and the words match in any case: " TRUE " is valid, while "01" and "yes" are
        // not.
        String aValue = theValue.trim();
        // Try this since there might be something in the lexical space that's not
        // actually allowed. But for EBV we will allow anything
        return aValue.equals("1")
               ||
               aValue.equals("0")
               ||
               aValue.equalsIgnoreCase("true")
               ||
               aValue.equalsIgnoreCase("false");
    }

    /**
     * Get the boolean value of the input.
     *
     * @param theValue a lexical RDF boolean value (true/false, 1/0)
     * @return the boolean value of the input, or Optional.empty if the input is invalid
     */
    public static Optional<Boolean> booleanValue(final String theValue) {
        if (theValue == null) {
            return Optional.empty();
        }
        // "1" and "true" in any case map to true, "0" and "false" to false, and anything else,
        // e.g. "yes", to empty.
        String aValue = theValue.trim();
        // Try this since there might be something in the lexical space that's not
        // actually allowed. But for EBV we will allow anything
        return isValidBoolean(aValue) ? Optional.of(aValue.equals("1") || aValue.equalsIgnoreCase("true")) : Optional.empty();
    }

    /**
     * Extract the int value from the string.
     *
     * @param theValue the lexical value of a possibly valid integer.
     * @return a valid int (as a ValueOrError), or an error if the value is invalid.
     */
    public static ValueOrError.Int toInteger(final String theValue) {
        if (theValue == null) {
            return ValueOrError.Int.Error;
        }
        String aValue = theValue.trim();
        try {
            // Parse failures become Error instead of an exception reaching the caller.
            return ValueOrError.Int.of(DatatypeConverter.parseInt(aValue));
        }
        catch (IllegalArgumentException ex) {
            return ValueOrError.Int.Error;
        }
    }

    /**
     * Extract the float value from the string.
     *
     * @param theValue the lexical value of a possibly valid float.
     * @return a valid float (as a ValueOrError), or an error if the value is invalid.
     */
    public static ValueOrError.Float toFloat(final String theValue) {
        if (theValue == null) {
            return ValueOrError.Float.Error;
        }
        String aValue = theValue.trim();
        // NumberFormatException extends IllegalArgumentException, so the catch below also covers
        // it.
        try {
            return ValueOrError.Float.of(DatatypeConverter.parseFloat(aValue));
        }
        catch (IllegalArgumentException ex) {
            return ValueOrError.Float.Error;
        }
    }

    /**
     * Extract the double value from the string.
     *
     * @param theValue the lexical value of a possibly valid double.
     * @return a valid double (as a ValueOrError), or an error if the value is invalid.
     */
    public static ValueOrError.Double toDouble(final String theValue) {
        if (theValue == null) {
            return ValueOrError.Double.Error;
        }
        String aValue = theValue.trim();
        // Same handling as toFloat: any IllegalArgumentException, NumberFormatException included,
        // gives Error.
        try {
            return ValueOrError.Double.of(DatatypeConverter.parseDouble(aValue));
        }
        catch (IllegalArgumentException ex) {
            return ValueOrError.Double.Error;
        }
    }

    /**
     * <p>
     * Check if the string value is a valid decimal value.
     * Valid decimal strings are floating point values in a different syntax than xsd:double (EXPONENT is disallowed).
     * Unlike Double.valueOf, the string value does allow for leading and trailing whitespaces.
     * </p>
     * <p>
     * Examples: .2 2.3 is valid; 1e2 1.1e2 is invalid
     * </p>
     * @param theString
     * @return whether the string is a valid decimal value
     */
    public static boolean isValidDecimal(final String theString) {
        ValueOrError.BigDecimal aRes = toDecimal(theString);
        return !aRes.isError();
    }

    /**
     * <p>
     * Convert the string to a big decimal value, or return an error if conversion is not possible.
     * Valid decimal strings are floating point values in a different syntax than xsd:double (EXPONENT is disallowed).
     * Unlike Double.valueOf, the string value does allow for leading and trailing whitespaces.
     * </p>
     * <p>
     * Examples: .2 2.3 is valid; 1e2 1.1e2 is invalid
     * </p>
     * @param theLabel string representation of a Decimal value, but which need not be xsd:decimal
     * @return a ValueOrError.BigDecimal whose value represents the initial Decimal value.
     */
    public static ValueOrError.BigDecimal toDecimal(final String theLabel) {
        // Null, empty and all-blank labels such as "   " are errors before any parsing.
        if (theLabel == null || theLabel.trim().isEmpty()) {
            return ValueOrError.BigDecimal.Error;
        }
        // exponent notation is not allowed for decimals
        for (int j = 0; j < theLabel.length(); j++) {
            char c = theLabel.charAt(j);
            // The raw label is scanned, so an e in any position, e.g. "1e2" or "1.5E-3", gives
            // Error.
            if (c == 'e' || c == 'E') {
                return ValueOrError.BigDecimal.Error;
            }
        }
        try {
            // The label goes to the parser untrimmed; any parse failure becomes Error.
            return ValueOrError.BigDecimal.of(DatatypeConverter.parseDecimal(theLabel));
        }
        catch (IllegalArgumentException e) {
            return ValueOrError.BigDecimal.Error;
        }
    }

    /**
     * Convert the string to a calendar value, or return an error if it is not a valid calendar value.
     * @param theLabel the potential calendar string value
     * @return the calendar value, or an error if the string is not a valid calendar value
     */
    public static ValueOrError.Calendar toCalendar(final String theLabel) {
        // Null is an error; a label that parseCalendar rejects with IllegalArgumentException is an
        // error too.
        if (theLabel == null) {
            return ValueOrError.Calendar.Error;
        }
        try {
            return ValueOrError.Calendar.of(XMLDatatypes.parseCalendar(theLabel));
        } catch (IllegalArgumentException e) {
            return ValueOrError.Calendar.Error;
        }
    }

    /**
     * Check if the string is a valid datetime.
     * @param theLabel the potential calendar string value
     * @return true if the string is a valid calendar value
     */
    public static boolean isValidDateTime(final String theLabel) {
        // True whenever toCalendar parses the label, whatever calendar form it is.
        return !toCalendar(theLabel).isError();
    }

    /**
     * <p>Check for language or string compatibility as defined in SPARQL.  The semantics
     * are defined as:</p>
     * <pre>
     * compatible(l1, l2) :=
     *  (isSimpleLiteral(l1) || isStringTypedLiteral(l1)) &&
     *       (isSimpleLiteral(l2) || isStringTypedLiteral(l2))
     *  || (isLanguageLiteral(l1) && lang(l1)==lang(l2))
     *  || (isLanguageLiteral(l1) && (isSimpleLiteral(l2) || isStringTypedLiteral(l2)))
     * </pre>
     * @param theLiteral
     * @param theOtherLiteral
     * @return true if theLiteral is compatible with theOtherLiteral
     */
    public static boolean isCompatible(final Literal theLiteral,
                                       final Literal theOtherLiteral) {

        // Not symmetric: "a"@en with "b" is compatible, "b" with "a"@en is not. lang().get() is
        // reached only after isLanguageLiteral holds; a right side without a language stands in as
        // "" in the tag comparison.
        return (isSimpleLiteral(theLiteral) || isStringTypedLiteral(theLiteral)) && (isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral))
               || Literal.isLanguageLiteral(theLiteral) && theLiteral.lang().get().equals(theOtherLiteral.lang().orElse(""))
               || Literal.isLanguageLiteral(theLiteral) && (isSimpleLiteral(theOtherLiteral) || isStringTypedLiteral(theOtherLiteral));
    }

    private static boolean isStringTypedLiteral(Literal theLiteral) {
        // Language-tagged literals carry LANG_STRING, so they are not string-typed here.
        return Datatype.STRING == theLiteral.datatype();
    }

    public static boolean isDurationDatatype(Datatype theDatatype) {
        // Null gives false; otherwise membership in XMLDatatypes.DURATIONS decides.
        return theDatatype != null && XMLDatatypes.DURATIONS.contains(theDatatype);
    }
}
