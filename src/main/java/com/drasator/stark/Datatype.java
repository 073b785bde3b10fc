/*
 * Enumerates the built-in literal datatypes, each holding its IRI, with UDF as the catch-all for
 * any other datatype. A static map from IRI to constant, filled once after all constants exist,
 * lets of(IRI) find a datatype, while of(int) and getId() convert to and from the ordinal.
 * datatypesEqual compares two literals by their constants and falls back to the datatype IRIs only
 * for UDF.
 */
package com.drasator.stark;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The built-in datatypes of RDF literals: the XML Schema datatypes, rdf:langString, and {@link #UDF}, every
 * other (user defined) datatype. The id of a datatype ({@link #getId()}) is its ordinal: it is written
 * to disk, so new constants are only appended before {@link #UDF}.
 */
public enum Datatype {

    DURATION("duration"),
    DATETIME("dateTime"),
    TIME("time"),
    DATE("date"),
    GYEARMONTH("gYearMonth"),
    GYEAR("gYear"),
    GMONTHDAY("gMonthDay"),
    GDAY("gDay"),
    GMONTH("gMonth"),
    STRING("string"),
    BOOLEAN("boolean"),
    BASE64BINARY("base64Binary"),
    HEXBINARY("hexBinary"),
    FLOAT("float"),
    DECIMAL("decimal"),
    DOUBLE("double"),
    ANYURI("anyURI"),
    QNAME("QName"),
    NOTATION("NOTATION"),
    NORMALIZEDSTRING("normalizedString"),
    TOKEN("token"),
    LANGUAGE("language"),
    NMTOKEN("NMTOKEN"),
    NMTOKENS("NMTOKENS"),
    NAME("Name"),
    NCNAME("NCName"),
    ID("ID"),
    IDREF("IDREF"),
    IDREFS("IDREFS"),
    ENTITY("ENTITY"),
    ENTITIES("ENTITIES"),
    INTEGER("integer"),
    LONG("long"),
    INT("int"),
    SHORT("short"),
    BYTE("byte"),
    NON_POSITIVE_INTEGER("nonPositiveInteger"),
    NEGATIVE_INTEGER("negativeInteger"),
    NON_NEGATIVE_INTEGER("nonNegativeInteger"),
    POSITIVE_INTEGER("positiveInteger"),
    UNSIGNED_LONG("unsignedLong"),
    UNSIGNED_INT("unsignedInt"),
    UNSIGNED_SHORT("unsignedShort"),
    UNSIGNED_BYTE("unsignedByte"),
    DURATION_DAYTIME("dayTimeDuration"),
    DURATION_YEARMONTH("yearMonthDuration"),
    DATETIMESTAMP("dateTimeStamp"),
    /**
     * RDF_NS is a compile-time constant, so this qualified reference is allowed even though the
     * constants are created before the class's other static fields.
     */
    LANG_STRING(Values.iri(Datatype.RDF_NS, "langString")),
    UDF(Values.iri("tag:drasator:api:", "UDF"));

    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    private static final Map<IRI, Datatype> BY_IRI = new HashMap<>();

    static {
        for (Datatype aDatatype : values()) {
            // UDF's placeholder IRI is not added; looking it up still yields UDF through the
            // default in of(IRI).
            if (aDatatype != UDF) {
                BY_IRI.put(aDatatype.mIRI, aDatatype);
            }
        }
    }

    private final IRI mIRI;

    Datatype(final String theLocalName) {
        // XSD_NS is likewise a compile-time constant, which is why the constructor can use it.
        this(Values.iri(XSD_NS, theLocalName));
    }

    Datatype(final IRI theIRI) {
        mIRI = theIRI;
    }

    /**
     * The IRI of the datatype; {@link #UDF} has a placeholder IRI, the literal's own datatype IRI is
     * {@link Literal#datatypeIRI()}.
     */
    @Nonnull
    public IRI iri() {
        return mIRI;
    }

    /**
     * The id of the datatype, as read back by {@link #of(int)}.
     */
    public int getId() {
        // E.g. DURATION has id 0, STRING id 9, LANG_STRING id 47 and UDF id 48.
        return ordinal();
    }

    /**
     * The built-in datatype with the given IRI, or {@link #UDF} if the IRI is not a built-in datatype.
     */
    @Nonnull
    public static Datatype of(final IRI theIRI) {
        if (theIRI == null) {
            return UDF;
        }
        return BY_IRI.getOrDefault(theIRI, UDF);
    }

    /**
     * The datatype with the given {@link #getId() id}.
     */
    @Nonnull
    public static Datatype of(final int theId) {
        // An id outside 0 to 48 throws ArrayIndexOutOfBoundsException; values() copies the array
        // on each call.
        return values()[theId];
    }

    /**
     * Whether two literals have the same datatype: the same built-in datatype, or, for user defined
     * datatypes, the same datatype IRI.
     */
    public static boolean datatypesEqual(@Nonnull final Literal theLiteral, @Nonnull final Literal theOther) {
        final Datatype aDatatype = theLiteral.datatype();
        if (aDatatype != theOther.datatype()) {
            return false;
        }
        // E.g. two xsd:int literals are equal here; two UDF literals are equal only if their
        // datatypeIRI() values are equal.
        return aDatatype != UDF || theLiteral.datatypeIRI().equals(theOther.datatypeIRI());
    }

    @Override
    public String toString() {
        return mIRI.toString();
    }
}
