package com.clarkparsia.pellet.api.term.axiom;

/**
 * The property axiom term of the OWL 2 structural model.
 */
public interface PropertyAxiom extends Axiom {
}
