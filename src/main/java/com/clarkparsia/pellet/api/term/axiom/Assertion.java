package com.clarkparsia.pellet.api.term.axiom;

/**
 * The assertion term of the OWL 2 structural model.
 */
public interface Assertion extends Axiom {
}
