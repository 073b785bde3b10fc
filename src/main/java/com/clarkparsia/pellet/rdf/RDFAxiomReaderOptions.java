/*
 * Declares the boolean option keys that readers look up in their Options. Each key has a name and
 * a default: unsupported axioms are skipped unless the option is turned off, and whole-input scans
 * are used unless query minimization is turned on.
 */
package com.clarkparsia.pellet.rdf;

import com.selrobex.common.base.Option;

/**
 * Options of the RDF axiom readers.
 */
public final class RDFAxiomReaderOptions {

	private RDFAxiomReaderOptions() {
	}

	/**
	 * Skip the triples that encode no supported axiom instead of failing with an IllegalArgumentException.
	 */
	public static final Option<Boolean> IGNORE_UNSUPPORTED_AXIOMS = Option.create("IGNORE_UNSUPPORTED_AXIOMS", true);

	/**
	 * Look up only the triples the reader needs rather than scanning the whole input more than once.
	 */
	public static final Option<Boolean> MINIMIZE_QUERIES = Option.create("MINIMIZE_QUERIES", false);
}
