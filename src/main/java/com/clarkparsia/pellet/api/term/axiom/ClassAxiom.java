package com.clarkparsia.pellet.api.term.axiom;

/**
 * The class axiom term of the OWL 2 structural model.
 */
public interface ClassAxiom extends Axiom {
}
