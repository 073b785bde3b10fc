/*
 * Recognizes three RDF datatype IRIs (XML literal, HTML and language string) by set membership,
 * and accepts every lexical value without checking it.
 */
package com.drasator.stark.io.datatypes;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.io.DatatypeHandler;
import com.drasator.stark.vocabs.RDF;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Datatype handler for RDF datatypes.
 *
 */
public final class RDFDatatypesHandler implements DatatypeHandler {

    public static final String KEY = "stark.datatypes.rdf";

    private static final ImmutableSet<IRI> DATATYPES = ImmutableSet.of(RDF.XMLLITERAL, RDF.HTML, RDF.LANG_STRING);

    @Override
    public boolean isRecognizedDatatype(@Nonnull IRI theURI) {
        // Any IRI outside this fixed three-member set is reported as unrecognized.
        return DATATYPES.contains(theURI);
    }

    @Override
    public String key() {
        return KEY;
    }

    @Override
    public boolean verifyDatatype(@Nonnull String theValue, @Nonnull Datatype theDatatype) {
        // Returns true for any string and any datatype, so this handler never rejects a value.
        return true;
    }
}
