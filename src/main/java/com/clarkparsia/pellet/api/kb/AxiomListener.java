/*
 * Receives one callback for each axiom an AxiomStore adds or removes; listeners are registered
 * through addListener.
 */
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Hears about the axioms added to and removed from a store.
 */
public interface AxiomListener {

	void axiomAdded(Axiom theAxiom);

	void axiomRemoved(Axiom theAxiom);
}
