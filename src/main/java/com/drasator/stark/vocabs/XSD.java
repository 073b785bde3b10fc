/*
 * Holds the XML Schema namespace and IRIs for its datatypes, each built by Values.iri when the
 * class loads. They include string, the numeric types from byte to decimal, boolean, the date and
 * time types, and anyURI, so code can name a datatype by a shared constant.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The XML Schema datatypes.
 */
public final class XSD {

    public static final String NAMESPACE = "http://www.w3.org/2001/XMLSchema#";

    public static final IRI STRING = Values.iri(NAMESPACE, "string");

    public static final IRI DOUBLE = Values.iri(NAMESPACE, "double");

    public static final IRI DATETIME = Values.iri(NAMESPACE, "dateTime");

    public static final IRI LONG = Values.iri(NAMESPACE, "long");

    public static final IRI FLOAT = Values.iri(NAMESPACE, "float");

    public static final IRI BOOLEAN = Values.iri(NAMESPACE, "boolean");

    public static final IRI INTEGER = Values.iri(NAMESPACE, "integer");

    public static final IRI DECIMAL = Values.iri(NAMESPACE, "decimal");

    /**
     * dateTimeStamp is the XSD 1.1 form of dateTime that requires a time zone.
     */
    public static final IRI DATETIMESTAMP = Values.iri(NAMESPACE, "dateTimeStamp");

    public static final IRI DATE = Values.iri(NAMESPACE, "date");

    public static final IRI NEGATIVE_INTEGER = Values.iri(NAMESPACE, "negativeInteger");

    public static final IRI INT = Values.iri(NAMESPACE, "int");

    public static final IRI TIME = Values.iri(NAMESPACE, "time");

    public static final IRI SHORT = Values.iri(NAMESPACE, "short");

    public static final IRI BYTE = Values.iri(NAMESPACE, "byte");

    public static final IRI ANYURI = Values.iri(NAMESPACE, "anyURI");

    /**
     * Throws even when called through reflection, which keeps the class a pure holder of
     * constants.
     */
    private XSD() {
        throw new AssertionError();
    }
}
