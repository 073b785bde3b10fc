/*
 * An axiom predicate that also reports which OWL profile it checks against.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

import shadow.com.google.common.google.common.base.Predicate;

public interface ProfileFilter extends Predicate<Axiom> {
	@Override
	boolean apply(Axiom theAxiom);

	OWLProfile getProfile();
}
