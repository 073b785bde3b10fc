/*
 * Contract for readers that decode axioms from an RDF input and push each one to a handler as it
 * is found instead of returning them; the options tune the decoding.
 */
package com.clarkparsia.pellet.rdf;

import com.selrobex.common.base.Options;

/**
 * Reads the axioms that an RDF graph encodes in the OWL 2 mapping to RDF (and SWRL rules and SPARQL-DL query atoms).
 */
public interface RDFAxiomReader {

	Options getOptions();

	<S, N, R extends N, P extends R, I extends java.util.Iterator<S>> void read(RDFInput<S, N, R, P, I> theInput, RDFAxiomHandler theHandler);
}
