/*
 * A package-private contract with one method.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.reasoning.Proof;
import com.drasator.stark.Axiom;

/**
 * Explains an axiom given both as the expression of the user and as the reasoner's axiom it translates to.
 */
interface DrasatorAxiomExplainer {

	/**
	 * Returns an Iterable, so zero, one or several proofs can come back for one axiom.
	 */
	Iterable<Proof> explain(final Axiom theExpression, final com.clarkparsia.pellet.api.term.axiom.Axiom theAxiom, final Options theOptions);
}
