/*
 * Holds the schema.org namespace and the IRIs of its rangeIncludes and domainIncludes properties,
 * built when the class loads.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The schema.org vocabulary.
 */
public final class SchemaOrg {

    public static final String NAMESPACE = "http://schema.org/";

    public static final IRI RANGE_INCLUDES = Values.iri(NAMESPACE, "rangeIncludes");

    public static final IRI DOMAIN_INCLUDES = Values.iri(NAMESPACE, "domainIncludes");

    private SchemaOrg() {
        throw new AssertionError();
    }
}
