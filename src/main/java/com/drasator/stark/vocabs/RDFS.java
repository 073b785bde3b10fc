/*
 * Holds the RDF Schema namespace and IRIs for its class and property terms, such as subClassOf,
 * domain, range and label. Each is built once with Values.iri when the class loads.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The RDF Schema vocabulary.
 */
public final class RDFS {

    /**
     * Being a constant string, it is ready before any IRI below is built from it.
     */
    public static final String NAMESPACE = "http://www.w3.org/2000/01/rdf-schema#";

    public static final IRI SUBCLASSOF = Values.iri(NAMESPACE, "subClassOf");

    public static final IRI LABEL = Values.iri(NAMESPACE, "label");

    public static final IRI SUBPROPERTYOF = Values.iri(NAMESPACE, "subPropertyOf");

    public static final IRI CLASS = Values.iri(NAMESPACE, "Class");

    public static final IRI RANGE = Values.iri(NAMESPACE, "range");

    public static final IRI DOMAIN = Values.iri(NAMESPACE, "domain");

    public static final IRI LITERAL = Values.iri(NAMESPACE, "Literal");

    public static final IRI COMMENT = Values.iri(NAMESPACE, "comment");

    public static final IRI SEEALSO = Values.iri(NAMESPACE, "seeAlso");

    public static final IRI ISDEFINEDBY = Values.iri(NAMESPACE, "isDefinedBy");

    public static final IRI DATATYPE = Values.iri(NAMESPACE, "Datatype");

    public static final IRI RESOURCE = Values.iri(NAMESPACE, "Resource");

    /**
     * Throws even through reflection, keeping the class a holder of constants only.
     */
    private RDFS() {
        throw new AssertionError();
    }
}
