/*
 * Holds the PROV-O namespace and the IRI of its Entity class, built when the class loads; never
 * instantiated.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The PROV-O vocabulary.
 */
public final class PROV {

    public static final String NAMESPACE = "http://www.w3.org/ns/prov#";

    public static final IRI Entity = Values.iri(NAMESPACE, "Entity");

    private PROV() {
        throw new AssertionError();
    }
}
