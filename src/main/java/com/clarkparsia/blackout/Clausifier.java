package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Turns normalized axioms into clauses.
 */
interface Clausifier {

	/**
	 * Clausifies the normalized axiom; the clauses are linked to the original axiom it came from, or to the axiom
	 * itself when the original is null.
	 */
	void clausify(Axiom theAxiom, Axiom theOriginalAxiom);
}
