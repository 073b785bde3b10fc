/*
 * Defines a literal by its label, datatype constant and optional language tag, and supplies static
 * helpers that print it in N-Triples form and read it as Java values. Each reader first checks for
 * the implementation classes that already hold a value of that kind, widening narrower numeric
 * kinds through the next reader down (integerValue calls longValue, which calls intValue), and
 * only otherwise trims the label and parses it. calendarValue and xmlCalendarValue likewise prefer
 * an XMLCalendar instance and otherwise parse through Values.DATATYPE_FACTORY.
 */
package com.drasator.stark;

import com.drasator.stark.impl.BigDecimalLiteral;
import com.drasator.stark.impl.BigIntegerLiteral;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.impl.ByteLiteral;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.impl.DoubleLiteral;
import com.drasator.stark.impl.DurationLiteral;
import com.drasator.stark.impl.FloatLiteral;
import com.drasator.stark.impl.GenericIntegerLiteral;
import com.drasator.stark.impl.GenericLongLiteral;
import com.drasator.stark.impl.IntLiteral;
import com.drasator.stark.impl.IntegerLiteral;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.impl.LongLiteral;
import com.drasator.stark.impl.ShortLiteral;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import jakarta.xml.bind.DatatypeConverter;

/**
 * An RDF literal: a label with a datatype and, for {@link Datatype#LANG_STRING}, a language tag.
 * <p>
 * The static {@code xxxValue} methods read the value of a literal as a Java value: from the value an
 * implementation holds, else by parsing the label with the XML Schema rules; a label that cannot be read
 * as the type throws {@link NumberFormatException} or {@link IllegalArgumentException}.
 */
public interface Literal extends Value {

    @Nonnull
    String label();

    @Nonnull
    Datatype datatype();

    /**
     * The language tag of the literal, present only for {@link Datatype#LANG_STRING}.
     */
    @Nonnull
    default Optional<String> lang() {
        // Only language-tagged literals override this; str and isLanguageLiteral rely on it being
        // empty for all others.
        return Optional.empty();
    }

    /**
     * The IRI of the datatype; for a {@link Datatype#UDF user defined} datatype, its own IRI.
     */
    @Nonnull
    default IRI datatypeIRI() {
        // For UDF the constant's IRI is the placeholder, and datatypesEqual compares these IRIs
        // for UDF literals, so such literals must return their own datatype IRI here.
        return datatype().iri();
    }

    /**
     * True exactly when a language tag is present, whatever datatype() returns.
     */
    static boolean isLanguageLiteral(@Nonnull final Literal theLiteral) {
        return theLiteral.lang().isPresent();
    }

    /**
     * The N-Triples form of the literal: {@code "label"}, {@code "label"@lang} or {@code "label"^^<datatype>}.
     */
    @Nonnull
    static String str(@Nonnull final Literal theLiteral) {
        final StringBuilder aBuilder = new StringBuilder();
        aBuilder.append('"').append(escape(theLiteral.label())).append('"');
        // A language tag wins over the datatype, which is then left out.
        if (theLiteral.lang().isPresent()) {
            aBuilder.append('@').append(theLiteral.lang().get());
        }
        else if (theLiteral.datatype() != Datatype.STRING) {
            aBuilder.append("^^<").append(theLiteral.datatypeIRI()).append('>');
        }
        return aBuilder.toString();
    }

    /**
     * Escapes only the quote, backslash, newline, carriage return and tab; every other character,
     * other control characters included, is copied as is. E.g. a"b becomes a\"b.
     */
    private static String escape(final String theLabel) {
        final StringBuilder aBuilder = new StringBuilder(theLabel.length());
        for (int i = 0; i < theLabel.length(); i++) {
            final char c = theLabel.charAt(i);
            switch (c) {
                case '"':  aBuilder.append("\\\""); break;
                case '\\': aBuilder.append("\\\\"); break;
                case '\n': aBuilder.append("\\n"); break;
                case '\r': aBuilder.append("\\r"); break;
                case '\t': aBuilder.append("\\t"); break;
                default:   aBuilder.append(c);
            }
        }
        return aBuilder.toString();
    }

    static boolean booleanValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof BooleanLiteral) {
            return ((BooleanLiteral) theLiteral).booleanValue();
        }
        // Only the four forms true, false, 1 and 0 are accepted after trimming; " TRUE " or "yes"
        // throws.
        final String aLabel = theLiteral.label().trim();
        if (aLabel.equals("true") || aLabel.equals("1")) {
            return true;
        }
        else if (aLabel.equals("false") || aLabel.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Not a valid boolean: " + aLabel);
    }

    static byte byteValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof ByteLiteral) {
            return ((ByteLiteral) theLiteral).byteValue();
        }
        // The trimmed label goes to DatatypeConverter, so surrounding whitespace is tolerated.
        return DatatypeConverter.parseByte(theLiteral.label().trim());
    }

    static short shortValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof ShortLiteral) {
            return ((ShortLiteral) theLiteral).shortValue();
        }
        return DatatypeConverter.parseShort(theLiteral.label().trim());
    }

    /**
     * Tries the int-holding implementations first, then widens short and byte values; any other
     * literal, long-holding ones included, is parsed from its label, which fails if the value does
     * not fit in an int.
     */
    static int intValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof IntLiteral) {
            return ((IntLiteral) theLiteral).intValue();
        }
        else if (theLiteral instanceof GenericIntegerLiteral) {
            return ((GenericIntegerLiteral) theLiteral).intValue();
        }
        else if (theLiteral instanceof IntegerLiteral) {
            return ((IntegerLiteral) theLiteral).intValue();
        }
        else if (theLiteral instanceof ShortLiteral) {
            return ((ShortLiteral) theLiteral).shortValue();
        }
        else if (theLiteral instanceof ByteLiteral) {
            return ((ByteLiteral) theLiteral).byteValue();
        }
        return DatatypeConverter.parseInt(theLiteral.label().trim());
    }

    static long longValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof LongIntegerLiteral) {
            return ((LongIntegerLiteral) theLiteral).longValue();
        }
        else if (theLiteral instanceof LongLiteral) {
            return ((LongLiteral) theLiteral).longValue();
        }
        else if (theLiteral instanceof GenericLongLiteral) {
            return ((GenericLongLiteral) theLiteral).longValue();
        }
        else if (theLiteral instanceof IntLiteral || theLiteral instanceof GenericIntegerLiteral
                 || theLiteral instanceof IntegerLiteral || theLiteral instanceof ShortLiteral || theLiteral instanceof ByteLiteral) {
            // Int, short and byte holders are widened through intValue rather than parsed again.
            return intValue(theLiteral);
        }
        return DatatypeConverter.parseLong(theLiteral.label().trim());
    }

    @Nonnull
    static BigInteger integerValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof BigIntegerLiteral) {
            return ((BigIntegerLiteral) theLiteral).integerValue();
        }
        else if (theLiteral instanceof LongIntegerLiteral || theLiteral instanceof LongLiteral || theLiteral instanceof GenericLongLiteral
                 || theLiteral instanceof IntLiteral || theLiteral instanceof GenericIntegerLiteral
                 || theLiteral instanceof IntegerLiteral || theLiteral instanceof ShortLiteral || theLiteral instanceof ByteLiteral) {
            // Any holder of an integer that fits a long is converted exactly through longValue.
            return BigInteger.valueOf(longValue(theLiteral));
        }
        return DatatypeConverter.parseInteger(theLiteral.label().trim());
    }

    @Nonnull
    static BigDecimal decimalValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof BigDecimalLiteral) {
            return ((BigDecimalLiteral) theLiteral).decimalValue();
        }
        else if (theLiteral instanceof BigIntegerLiteral) {
            return new BigDecimal(((BigIntegerLiteral) theLiteral).integerValue());
        }
        else if (theLiteral instanceof LongIntegerLiteral || theLiteral instanceof LongLiteral || theLiteral instanceof GenericLongLiteral
                 || theLiteral instanceof IntLiteral || theLiteral instanceof GenericIntegerLiteral
                 || theLiteral instanceof IntegerLiteral || theLiteral instanceof ShortLiteral || theLiteral instanceof ByteLiteral) {
            // BigDecimal.valueOf(long) is exact, with scale 0: a LongLiteral 42 gives 42.
            return BigDecimal.valueOf(longValue(theLiteral));
        }
        // The BigDecimal constructor accepts Java's syntax, so "1E3" parses to 1E+3, and a
        // malformed label throws NumberFormatException.
        return new BigDecimal(theLiteral.label().trim());
    }

    static double doubleValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof DoubleLiteral) {
            return ((DoubleLiteral) theLiteral).doubleValue();
        }
        else if (theLiteral instanceof FloatLiteral) {
            return ((FloatLiteral) theLiteral).floatValue();
        }
        else if (theLiteral instanceof BigDecimalLiteral) {
            // Converting a BigDecimal to double can round: 0.1 becomes the nearest double, not
            // exactly one tenth.
            return ((BigDecimalLiteral) theLiteral).decimalValue().doubleValue();
        }
        else if (theLiteral instanceof LongIntegerLiteral || theLiteral instanceof LongLiteral || theLiteral instanceof GenericLongLiteral
                 || theLiteral instanceof IntLiteral || theLiteral instanceof GenericIntegerLiteral
                 || theLiteral instanceof IntegerLiteral || theLiteral instanceof ShortLiteral || theLiteral instanceof ByteLiteral) {
            // The long is widened to double, which rounds values beyond 2^53; e.g. 2^53 + 1
            // becomes 2^53.
            return longValue(theLiteral);
        }
        return DatatypeConverter.parseDouble(theLiteral.label().trim());
    }

    /**
     * Only float and double holders are read directly; every other literal, integer holders
     * included, is parsed from its label.
     */
    static float floatValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof FloatLiteral) {
            return ((FloatLiteral) theLiteral).floatValue();
        }
        else if (theLiteral instanceof DoubleLiteral) {
            // Narrowing can lose precision, and a double beyond Float.MAX_VALUE becomes infinity.
            return (float) ((DoubleLiteral) theLiteral).doubleValue();
        }
        return DatatypeConverter.parseFloat(theLiteral.label().trim());
    }

    /**
     * The value of a date/time literal as an {@link XMLGregorianCalendar}.
     */
    @Nonnull
    static XMLGregorianCalendar calendarValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof XMLCalendar) {
            return ((XMLCalendar) theLiteral).unwrap();
        }
        // Any other literal is parsed from its trimmed label by the lexical rules of XML Schema
        // date and time values; an unparsable label throws IllegalArgumentException.
        return Values.DATATYPE_FACTORY.newXMLGregorianCalendar(theLiteral.label().trim());
    }

    /**
     * The value of a date/time literal as an {@link XMLCalendar}.
     */
    @Nonnull
    static XMLCalendar xmlCalendarValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof XMLCalendar) {
            return (XMLCalendar) theLiteral;
        }
        // The parsed calendar is wrapped with the original literal's datatype constant, so e.g. a
        // date stays a date.
        return new CalendarLiteral(calendarValue(theLiteral), theLiteral.datatype());
    }

    @Nonnull
    static Duration durationValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof DurationLiteral) {
            return ((DurationLiteral) theLiteral).durationValue();
        }
        // The label must be an XML Schema duration such as P1DT2H; anything else makes the factory
        // throw.
        return Values.DATATYPE_FACTORY.newDuration(theLiteral.label().trim());
    }
}
