/*
 * Central factory for RDF terms and for the reserved context IRIs that the rest of the code
 * compares against. Blank nodes get ids from a per-load time prefix plus a shared atomic counter,
 * so ids stay distinct across threads. The string-label literal path maps each built-in datatype
 * to a specialised literal class where the label parses. Any label it cannot use, or an
 * IllegalArgumentException while building, falls back to a plain TypedLiteral that keeps the
 * label. The typed overloads build specialised literals straight from Java values. isValid and the
 * graph checks read the same constants.
 */
package com.drasator.stark;

import com.drasator.stark.impl.BNodeImpl;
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
import com.drasator.stark.impl.IRIImpl;
import com.drasator.stark.impl.IntLiteral;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.impl.LongLiteral;
import com.drasator.stark.impl.NamespaceImpl;
import com.drasator.stark.impl.ShortLiteral;
import com.drasator.stark.impl.StatementImpl;
import com.drasator.stark.impl.StringLiteral;
import com.drasator.stark.impl.TypedLiteral;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Factory for the RDF values: IRIs, blank nodes, literals, statements and namespaces, and the special
 * graph IRIs.
 */
public final class Values {

    /**
     * The shared factory of XML date, time and duration values.
     */
    public static final DatatypeFactory DATATYPE_FACTORY;

    static {
        // If the JAXP factory cannot be created, the class fails to load with
        // ExceptionInInitializerError, and every later use of Values fails too.
        try {
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The context of the statements of the default graph.
     */
    public static final IRI DEFAULT_GRAPH = new IRIImpl("tag:drasator:api:context:", "default");

    /**
     * All graphs: the local graphs and the virtual graphs.
     */
    public static final IRI ALL_GRAPHS = new IRIImpl("tag:drasator:api:context:", "all");

    /**
     * All local graphs: the default graph and the named graphs.
     */
    public static final IRI LOCAL_GRAPHS = new IRIImpl("tag:drasator:api:context:", "local");

    /**
     * All local named graphs.
     */
    public static final IRI NAMED_GRAPHS = new IRIImpl("tag:drasator:api:context:", "named");

    /**
     * All virtual graphs.
     */
    public static final IRI VIRTUAL_GRAPHS = new IRIImpl("tag:drasator:api:context:", "virtual");

    /**
     * The namespace of the names of virtual graphs.
     */
    private static final String VIRTUAL_NS = "virtual://";

    /**
     * Keeps the low 32 bits of the nanosecond clock as hex, so separate JVM runs likely start from
     * different prefixes. The trailing "x" is not a hex digit, so it clearly ends the prefix.
     * Example: masked time 0x1a2b gives "b1a2bx", and the first blank node is "b1a2bx1".
     */
    private static final String BNODE_PREFIX = "b" + Long.toHexString(System.nanoTime() & 0xFFFFFFFFL) + "x";

    /**
     * incrementAndGet is atomic, so concurrent callers never share an id. Counting starts at 1.
     */
    private static final AtomicLong BNODE_COUNTER = new AtomicLong();

    private Values() {
        throw new AssertionError();
    }

    @Nonnull
    public static IRI iri(@Nonnull final String theIRI) {
        return new IRIImpl(theIRI);
    }

    @Nonnull
    public static IRI iri(@Nonnull final String theNamespace, @Nonnull final String theLocalName) {
        return new IRIImpl(theNamespace, theLocalName);
    }

    /**
     * An IRI made unique by a random suffix after the given prefix.
     */
    @Nonnull
    public static IRI uniqueIri(@Nonnull final String thePrefix) {
        // A random UUID with its dashes removed adds 32 hex digits as the local name, for example
        // thePrefix followed by "3f2a...".
        return iri(thePrefix, UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * The resource named by the string: a blank node if it starts with {@code _:}, else an IRI.
     */
    @Nonnull
    public static Resource resource(@Nonnull final String theValue) {
        // "_:abc" becomes blank node "abc". Any other string, relative or malformed, becomes an
        // IRI without any check here.
        if (theValue.startsWith("_:")) {
            return bnode(theValue.substring(2));
        }
        return iri(theValue);
    }

    /**
     * A new blank node, with an id unique in this JVM.
     */
    @Nonnull
    public static BNode bnode() {
        return new BNodeImpl(BNODE_PREFIX + BNODE_COUNTER.incrementAndGet());
    }

    @Nonnull
    public static BNode bnode(@Nonnull final String theId) {
        return new BNodeImpl(theId);
    }

    @Nonnull
    public static Namespace namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        return new NamespaceImpl(thePrefix, theIRI);
    }

    @Nonnull
    public static Statement statement(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate, @Nonnull final Value theObject) {
        // Three-argument statements always land in the default graph.
        return new StatementImpl(theSubject, thePredicate, theObject, DEFAULT_GRAPH);
    }

    /**
     * A statement in the given context; a null context is the {@link #DEFAULT_GRAPH default graph}.
     */
    @Nonnull
    public static Statement statement(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate, @Nonnull final Value theObject,
                                      @Nullable final Resource theContext) {
        return new StatementImpl(theSubject, thePredicate, theObject, theContext == null ? DEFAULT_GRAPH : theContext);
    }

    /**
     * Whether the context is the default graph (or null).
     */
    public static boolean isDefaultGraph(@Nullable final Resource theContext) {
        // The identity test is a quick path before equals; null also counts as the default graph.
        return theContext == null || theContext == DEFAULT_GRAPH || DEFAULT_GRAPH.equals(theContext);
    }

    /**
     * Whether the resource names a virtual graph (an IRI in {@code virtual://}) or is {@link #VIRTUAL_GRAPHS}.
     */
    public static boolean isVirtual(@Nullable final Resource theResource) {
        return theResource instanceof IRI && (theResource.toString().startsWith(VIRTUAL_NS) || VIRTUAL_GRAPHS.equals(theResource));
    }

    /**
     * Whether the value is well formed: an absolute IRI, a literal whose label is valid for its datatype
     * (and has a language tag if it is a language string), a statement of valid values, or a blank node.
     */
    public static boolean isValid(@Nonnull final Value theValue) {
        if (theValue instanceof IRI) {
            try {
                // java.net.URI rejects bad syntax, caught below, and isAbsolute requires a scheme.
                // "tag:drasator:api:any" passes; "foo/bar" fails.
                return new URI(theValue.toString()).isAbsolute();
            }
            catch (URISyntaxException e) {
                return false;
            }
        }
        else if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            if (aLiteral.datatype() == Datatype.LANG_STRING) {
                // For language strings only the tag is checked: it must be present and non-empty.
                // The label is not checked.
                return aLiteral.lang().isPresent() && !aLiteral.lang().get().isEmpty();
            }
            return XMLDatatypes.isValid(aLiteral.label(), aLiteral.datatype());
        }
        else if (theValue instanceof Statement) {
            final Statement aStmt = (Statement) theValue;
            // Recurses into embedded statements. Their context is not checked.
            return isValid(aStmt.subject()) && isValid(aStmt.predicate()) && isValid(aStmt.object());
        }
        // Reached by blank nodes and any other kind of value; only null is invalid.
        return theValue != null;
    }

    /**
     * A literal of {@link Datatype#STRING xsd:string}.
     */
    @Nonnull
    public static Literal literal(@Nonnull final String theLabel) {
        return new StringLiteral(theLabel);
    }

    /**
     * A language literal.
     */
    @Nonnull
    public static Literal literal(@Nonnull final String theLabel, @Nonnull final String theLang) {
        return new LanguageLiteral(theLabel, theLang);
    }

    /**
     * A literal of the datatype with the given IRI.
     */
    @Nonnull
    public static Literal literal(@Nonnull final String theLabel, @Nonnull final IRI theDatatype) {
        final Datatype aDatatype = Datatype.of(theDatatype);
        // Datatypes that are not built in keep the caller's IRI. Everything else goes through the
        // built-in switch.
        if (aDatatype == Datatype.UDF) {
            return new TypedLiteral(theLabel, theDatatype, Datatype.UDF);
        }
        return literal(theLabel, aDatatype);
    }

    /**
     * A literal of the given built-in datatype. The literal holds its value where the label is valid for
     * the datatype; an invalid label gives a literal that keeps just the label.
     */
    @Nonnull
    public static Literal literal(@Nonnull final String theLabel, @Nonnull final Datatype theDatatype) {
        // These checks run before the try block. Their exceptions therefore reach the caller
        // instead of being caught below and turned into a TypedLiteral.
        Preconditions.checkNotNull(theLabel, "literal label cannot be null");
        Preconditions.checkArgument(theDatatype != Datatype.UDF, "a user defined datatype needs its IRI");
        Preconditions.checkArgument(theDatatype != Datatype.LANG_STRING, "a language literal needs its language");
        try {
            switch (theDatatype) {
                case STRING:
                    return new StringLiteral(theLabel);
                case BOOLEAN:
                    // Only the exact strings "true" and "false" map to the shared constants. Any
                    // other label, including one with surrounding spaces, falls through to
                    // TypedLiteral.
                    if (theLabel.equals("true")) {
                        return BooleanLiteral.TRUE;
                    }
                    else if (theLabel.equals("false")) {
                        return BooleanLiteral.FALSE;
                    }
                    break;
                case INTEGER:
                    if (XMLDatatypes.isValidInteger(theLabel)) {
                        // Trims the label and removes one leading "+" before parsing, but the
                        // literal keeps the original label. bitLength < 64 means the value fits in
                        // a long: "+42" becomes LongIntegerLiteral 42, -2^63 has bitLength 63 and
                        // fits, and 2^63 has bitLength 64 and becomes BigIntegerLiteral.
                        final BigInteger aValue = new BigInteger(trimPlus(theLabel.trim()));
                        return aValue.bitLength() < 64 ? new LongIntegerLiteral(theLabel, aValue.longValue()) : new BigIntegerLiteral(theLabel, aValue);
                    }
                    break;
                case LONG:
                    // These four are built without a prior check. Any IllegalArgumentException
                    // their constructors throw, NumberFormatException included, is caught below.
                    return new LongLiteral(theLabel);
                case INT:
                    return new IntLiteral(theLabel);
                case SHORT:
                    return new ShortLiteral(theLabel);
                case BYTE:
                    return new ByteLiteral(theLabel);
                case UNSIGNED_SHORT:
                case UNSIGNED_BYTE:
                    // Unsigned types are validated first, so a bad label breaks out to
                    // TypedLiteral instead of throwing.
                    if (XMLDatatypes.isValid(theLabel, theDatatype)) {
                        return new GenericIntegerLiteral(theLabel, theDatatype);
                    }
                    break;
                case UNSIGNED_INT:
                    if (XMLDatatypes.isValid(theLabel, theDatatype)) {
                        return new GenericLongLiteral(theLabel, theDatatype);
                    }
                    break;
                case DECIMAL:
                    if (XMLDatatypes.isValidDecimal(theLabel)) {
                        return new BigDecimalLiteral(theLabel);
                    }
                    break;
                case DOUBLE:
                    if (XMLDatatypes.isValidDouble(theLabel)) {
                        return new DoubleLiteral(theLabel);
                    }
                    break;
                case FLOAT:
                    // Float labels are checked with the same test as doubles.
                    if (XMLDatatypes.isValidDouble(theLabel)) {
                        return new FloatLiteral(theLabel);
                    }
                    break;
                case DATE:
                case DATETIME:
                case DATETIMESTAMP:
                case TIME:
                case GYEAR:
                case GYEARMONTH:
                case GMONTH:
                case GMONTHDAY:
                case GDAY:
                    if (XMLDatatypes.isValid(theLabel, theDatatype)) {
                        // The label is trimmed before the JAXP factory parses it, so surrounding
                        // whitespace is accepted.
                        return new CalendarLiteral(DATATYPE_FACTORY.newXMLGregorianCalendar(theLabel.trim()), theDatatype);
                    }
                    break;
                case DURATION:
                case DURATION_DAYTIME:
                case DURATION_YEARMONTH:
                    if (XMLDatatypes.isValid(theLabel, theDatatype)) {
                        return new DurationLiteral(DATATYPE_FACTORY.newDuration(theLabel.trim()), theDatatype);
                    }
                    break;
                default:
                    // Any datatype without a case here becomes a TypedLiteral.
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            // not a valid label for the datatype: keep it as it is
        }
        // Reached after a break for an unusable label, from the default case, or after a caught
        // exception; the label is kept and the datatype's IRI is attached.
        return new TypedLiteral(theLabel, theDatatype.iri(), theDatatype);
    }

    private static String trimPlus(final String theLabel) {
        // Removes only one "+"; "++5" keeps "+5".
        return theLabel.startsWith("+") ? theLabel.substring(1) : theLabel;
    }

    /**
     * A literal of the given datatype from a long value.
     */
    @Nonnull
    public static Literal literal(final long theValue, @Nonnull final Datatype theDatatype) {
        // Five datatypes are built straight from the long. Any other datatype goes through its
        // decimal string, for example (5, INT) becomes literal("5", INT), so UDF and LANG_STRING
        // still fail the preconditions.
        switch (theDatatype) {
            case INTEGER:
                return new LongIntegerLiteral(theValue);
            case LONG:
                return new LongLiteral(theValue);
            case DECIMAL:
                return new BigDecimalLiteral(BigDecimal.valueOf(theValue));
            case DOUBLE:
                return new DoubleLiteral(theValue);
            case FLOAT:
                return new FloatLiteral(theValue);
            default:
                return literal(Long.toString(theValue), theDatatype);
        }
    }

    /**
     * A literal of the given date/time datatype from a calendar.
     */
    @Nonnull
    public static Literal literal(@Nonnull final XMLGregorianCalendar theCalendar, @Nonnull final Datatype theDatatype) {
        return new CalendarLiteral(theCalendar, theDatatype);
    }

    /**
     * A literal of {@link Datatype#DATETIME}, {@link Datatype#DATE}, {@link Datatype#TIME} or a gregorian
     * datatype, after the fields the calendar has.
     */
    @Nonnull
    public static Literal literal(@Nonnull final XMLGregorianCalendar theCalendar) {
        // getXMLSchemaType picks the schema type from which calendar fields are set, and throws
        // IllegalStateException when the set fields match no schema type.
        return new CalendarLiteral(theCalendar, Datatype.of(XMLDatatypes.CALENDAR_TYPES.get(theCalendar.getXMLSchemaType())));
    }

    /**
     * A literal of {@link Datatype#DURATION}, or of the day-time or year-month duration datatype when the
     * duration has only those fields.
     */
    @Nonnull
    public static Literal literal(@Nonnull final Duration theDuration) {
        return new DurationLiteral(theDuration, XMLDatatypes.durationDatatype(theDuration));
    }

    /**
     * A literal of the given duration datatype.
     */
    @Nonnull
    public static Literal literal(@Nonnull final Duration theDuration, @Nonnull final Datatype theDatatype) {
        return new DurationLiteral(theDuration, theDatatype);
    }

    /**
     * A literal of {@link Datatype#DATETIME xsd:dateTime}.
     */
    @Nonnull
    public static Literal literal(@Nonnull final GregorianCalendar theCalendar) {
        // The JAXP conversion keeps the calendar's time zone offset and milliseconds.
        return new CalendarLiteral(DATATYPE_FACTORY.newXMLGregorianCalendar(theCalendar), Datatype.DATETIME);
    }

    /**
     * A literal of {@link Datatype#DATETIME xsd:dateTime}, in the default time zone.
     */
    @Nonnull
    public static Literal literal(@Nonnull final Date theDate) {
        // new GregorianCalendar() uses the JVM's default time zone, so the same Date gives
        // different labels under different zones.
        final GregorianCalendar aCalendar = new GregorianCalendar();
        aCalendar.setTime(theDate);
        return literal(aCalendar);
    }

    /**
     * A literal of the datatype of the kind of number: xsd:int for an Integer, xsd:long for a Long,
     * xsd:double for a Double and so on; xsd:decimal for other numbers.
     */
    @Nonnull
    public static Literal literal(@Nonnull final Number theNumber) {
        // Boxed types go to the matching primitive overloads. BigInteger and BigDecimal are passed
        // through unchanged.
        if (theNumber instanceof Integer) {
            return literal(theNumber.intValue());
        }
        else if (theNumber instanceof Long) {
            return literal(theNumber.longValue());
        }
        else if (theNumber instanceof Double) {
            return literal(theNumber.doubleValue());
        }
        else if (theNumber instanceof Float) {
            return literal(theNumber.floatValue());
        }
        else if (theNumber instanceof Short) {
            return literal(theNumber.shortValue());
        }
        else if (theNumber instanceof Byte) {
            return literal(theNumber.byteValue());
        }
        else if (theNumber instanceof BigInteger) {
            return literal((BigInteger) theNumber);
        }
        else if (theNumber instanceof BigDecimal) {
            return literal((BigDecimal) theNumber);
        }
        // Any other Number subclass is read through its toString. An AtomicLong holding 7 becomes
        // decimal "7"; a toString that BigDecimal cannot parse throws NumberFormatException.
        return literal(new BigDecimal(theNumber.toString()));
    }

    @Nonnull
    public static Literal literal(final boolean theValue) {
        // Returns the same shared instances that the BOOLEAN label path gives.
        return theValue ? BooleanLiteral.TRUE : BooleanLiteral.FALSE;
    }

    @Nonnull
    public static Literal literal(final byte theValue) {
        return new ByteLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final short theValue) {
        return new ShortLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final int theValue) {
        return new IntLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final long theValue) {
        return new LongLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final float theValue) {
        return new FloatLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(final double theValue) {
        return new DoubleLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(@Nonnull final BigDecimal theValue) {
        return new BigDecimalLiteral(theValue);
    }

    @Nonnull
    public static Literal literal(@Nonnull final BigInteger theValue) {
        return new BigIntegerLiteral(theValue);
    }
}
