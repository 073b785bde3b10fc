/*
 * Keeps an insertion-ordered map from prefix to namespace and turns IRIs into prefix:local names.
 * qname picks the longest namespace the IRI starts with. When asked, it also adds a generated
 * prefix for an unknown namespace, so the mapping grows as IRIs are written and later IRIs of that
 * namespace reuse the prefix.
 */
package com.selrobex.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prefixes for namespaces, to write IRIs as qualified names ({@code prefix:local}).
 */
public class PrefixMapping {

    /**
     * Several prefixes may share a namespace. Among namespaces of equal length, qname keeps the
     * first in insertion order, because a tie does not replace it.
     */
    private final Map<String, String> mNamespaces = new LinkedHashMap<>();

    /**
     * Only increases, so a generated number is never offered twice, even when that prefix was
     * already taken.
     */
    private int mGenerated = 0;

    /**
     * Creates a mapping with the prefixes of the RDF, RDFS, OWL and XSD namespaces.
     */
    public PrefixMapping() {
        this(true);
    }

    /**
     * Creates a mapping, with the prefixes of the RDF, RDFS, OWL and XSD namespaces or empty.
     */
    public PrefixMapping(final boolean theWithDefaults) {
        if (theWithDefaults) {
            setMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            setMapping("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
            setMapping("owl", "http://www.w3.org/2002/07/owl#");
            setMapping("xsd", "http://www.w3.org/2001/XMLSchema#");
        }
    }

    /**
     * Maps the prefix to the namespace, replacing an earlier namespace of the prefix.
     */
    public void setMapping(final String thePrefix, final String theNamespace) {
        mNamespaces.put(thePrefix, theNamespace);
    }

    /**
     * Returns the namespace of the prefix, or {@code null}.
     */
    public String getNamespace(final String thePrefix) {
        return mNamespaces.get(thePrefix);
    }

    public Map<String, String> getMappings() {
        // The field itself is returned, so changes made through the map change this mapping.
        return mNamespaces;
    }

    /**
     * Returns the IRI as a qualified name with the prefix of the longest namespace it starts with. If there is none
     * and {@code theGenerate} is true, a new prefix ({@code ns0}, {@code ns1}, ...) is made for the IRI's namespace
     * (up to its last {@code #}, {@code /} or {@code :}); otherwise the IRI is returned as is.
     */
    public String qname(final String theIRI, final boolean theGenerate) {
        String aPrefix = null;
        String aNamespace = null;
        for (Map.Entry<String, String> aEntry : mNamespaces.entrySet()) {
            // With prefix a for x# and prefix b for x#y/, the IRI x#y/z gives b:z, because the
            // longer namespace wins.
            if (theIRI.startsWith(aEntry.getValue()) && (aNamespace == null || aEntry.getValue().length() > aNamespace.length())) {
                aPrefix = aEntry.getKey();
                aNamespace = aEntry.getValue();
            }
        }
        if (aPrefix == null && theGenerate) {
            final int aIndex = NamespaceUtils.findNameStartIndex(theIRI);
            // The index is -1 when the IRI has no #, / or :; then nothing is generated and the IRI
            // comes back unchanged.
            if (aIndex > 0) {
                do {
                    // Skips numbers whose prefix is already set: with ns0 taken by the caller, the
                    // first generated prefix is ns1.
                    aPrefix = "ns" + mGenerated++;
                } while (mNamespaces.containsKey(aPrefix));
                aNamespace = theIRI.substring(0, aIndex);
                setMapping(aPrefix, aNamespace);
            }
        }
        // The local part is whatever follows the chosen namespace; it is empty when the IRI equals
        // the namespace.
        return aPrefix == null ? theIRI : aPrefix + ":" + theIRI.substring(aNamespace.length());
    }
}
