/*
 * Turns an IRI into its local name through one shared stateless function, which localname() always
 * returns.
 */
package com.drasator.model;

import java.util.function.Function;

/**
 * Functions which turn the IRIs of the terms of a model into names.
 */
public final class NameFormatters {

	private static final Function<String, String> LOCALNAME = theIRI -> {
		// The local name follows the last '#', '/' or ':' of the IRI. An IRI ending with one of them keeps its
		// whole text.
		int aIndex = Math.max(theIRI.lastIndexOf('#'), Math.max(theIRI.lastIndexOf('/'), theIRI.lastIndexOf(':')));
		// E.g. "urn:a:b" gives "b"; "urn:a:" ends with a separator and stays whole, as does a
		// string with no separator at all.
		return aIndex >= 0 && aIndex < theIRI.length() - 1 ? theIRI.substring(aIndex + 1) : theIRI;
	};

	private NameFormatters() {
		throw new AssertionError();
	}

	/**
	 * The local name of an IRI
	 */
	public static Function<String, String> localname() {
		return LOCALNAME;
	}
}
