/*
 * Hides the default writer class; each call builds a new writer from the given options.
 */
package com.clarkparsia.pellet.rdf;

import com.selrobex.common.base.Options;

/**
 * Creates axiom writers.
 */
public final class RDFAxiomWriters {

	private RDFAxiomWriters() {
	}

	@SuppressWarnings("rawtypes")
	public static RDFAxiomWriter create(final Options theOptions) {
		return new DefaultRDFAxiomWriter(theOptions);
	}
}
