/*
 * Callback that a reader calls once for each axiom it decodes.
 */
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Receives the axioms that a reader finds.
 */
public interface RDFAxiomHandler {

	void handle(Axiom theAxiom);
}
