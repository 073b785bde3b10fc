/*
 * Holds the RDF namespace and IRIs of its terms as constants: types, list cells, reification,
 * Property and the literal datatypes. Each IRI is built by Values.iri from the namespace and a
 * local name when the class first loads.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The RDF vocabulary.
 */
public final class RDF {

    /**
     * A compile-time constant, so it is set before the IRI fields below are built.
     */
    public static final String NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public static final IRI TYPE = Values.iri(NAMESPACE, "type");

    public static final IRI FIRST = Values.iri(NAMESPACE, "first");

    public static final IRI REST = Values.iri(NAMESPACE, "rest");

    public static final IRI NIL = Values.iri(NAMESPACE, "nil");

    public static final IRI LANG_STRING = Values.iri(NAMESPACE, "langString");

    public static final IRI VALUE = Values.iri(NAMESPACE, "value");

    public static final IRI PROPERTY = Values.iri(NAMESPACE, "Property");

    public static final IRI XMLLITERAL = Values.iri(NAMESPACE, "XMLLiteral");

    public static final IRI STATEMENT = Values.iri(NAMESPACE, "Statement");

    public static final IRI HTML = Values.iri(NAMESPACE, "HTML");

    public static final IRI SUBJECT = Values.iri(NAMESPACE, "subject");

    public static final IRI PREDICATE = Values.iri(NAMESPACE, "predicate");

    public static final IRI OBJECT = Values.iri(NAMESPACE, "object");

    /**
     * Throws even when reached by reflection, so no instance can exist.
     */
    private RDF() {
        throw new AssertionError();
    }
}
