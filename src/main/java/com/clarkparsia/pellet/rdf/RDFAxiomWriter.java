/*
 * Contract for writers that encode axioms, rules and query atoms as triples added to an output;
 * the options tune the encoding.
 */
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.term.Term;
import com.selrobex.common.base.Options;

/**
 * Writes axioms (and rules and query atoms) as RDF triples.
 */
public interface RDFAxiomWriter {

	Options getOptions();

	<N, R extends N, P extends R> void write(Iterable<? extends Term> theAxioms, RDFOutput<N, R, P> theOutput);
}
