/*
 * Builds, once when the class is loaded, an immutable index from each RDFTerm's URI to the term,
 * and answers lookups against that index.
 */
package com.clarkparsia.pellet.rdf;

import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Looks up the vocabulary terms by IRI.
 */
public final class RDFTerms {

	/**
	 * Every term, by its IRI.
	 */
	public static final Map<String, RDFTerm> ALL;

	static {
		final ImmutableMap.Builder<String, RDFTerm> aBuilder = ImmutableMap.builder();
		for (RDFTerm aTerm : RDFTerm.values()) {
			// The immutable map builder rejects duplicate keys, so two terms sharing a URI would
			// make build() throw and class initialization fail.
			aBuilder.put(aTerm.getURI(), aTerm);
		}
		ALL = aBuilder.build();
	}

	private RDFTerms() {
	}

	/**
	 * The term with the IRI, or null.
	 */
	public static RDFTerm get(final String theURI) {
		return ALL.get(theURI);
	}
}
