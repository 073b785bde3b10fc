/*
 * Holds the constant IRIs that the SMS1 reader and writer share, all in one namespace. The class
 * only holds constants and cannot be instantiated.
 */
package com.selrobex.drasator.virtual.api;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The vocabulary of the mapping syntaxes beyond R2RML (namespace tag:drasator:api:mapping:,
 * prefix sms): in SMS1 a mapped subject names its source with {@link #MAP}, whose node gives the
 * {@link #TABLE} or the {@link #QUERY}; {@link #UNIQUE_BNODE} marks a blank node template that
 * makes one node per row; mappings without a name are named in {@link #GENERATED}.
 */
public final class DrasatorMappingVocabulary {

    /**
     * The writer shortens IRIs to prefix:name by cutting exactly this string, so the trailing
     * colon is part of every local name's boundary.
     */
    public static final String NS = "tag:drasator:api:mapping:";

    public static final IRI MAP = Values.iri(NS, "map");

    public static final IRI TABLE = Values.iri(NS, "table");

    public static final IRI QUERY = Values.iri(NS, "query");

    public static final IRI UNIQUE_BNODE = Values.iri(NS, "uniqueBnode");

    /**
     * The namespace of the names given to mappings that have none.
     */
    public static final IRI GENERATED = Values.iri(NS, "generated:");

    private DrasatorMappingVocabulary() {
        throw new AssertionError();
    }
}
