/*
 * Finds where an IRI's local name begins by looking for separators in a fixed order of preference.
 */
package com.selrobex.common.util;

/**
 * Splits IRIs into namespace and local name.
 */
public final class NamespaceUtils {

    private NamespaceUtils() {
        throw new AssertionError();
    }

    /**
     * Returns the index where the local name of the IRI starts: after its last {@code #}, else its last {@code /},
     * else its last {@code :}; -1 if it has none of them.
     */
    public static int findNameStartIndex(final String theIRI) {
        // A higher-ranked separator wins even if a lower one comes later: a#b/c gives the index
        // after #, so the name is b/c; urn:x gives 4.
        int aIndex = theIRI.lastIndexOf('#');
        if (aIndex < 0) {
            aIndex = theIRI.lastIndexOf('/');
        }
        if (aIndex < 0) {
            aIndex = theIRI.lastIndexOf(':');
        }
        // An IRI that ends in its separator returns its length, which means an empty local name.
        return aIndex < 0 ? -1 : aIndex + 1;
    }
}
