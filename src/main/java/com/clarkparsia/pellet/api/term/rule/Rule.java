/*
 * Declares a rule axiom made of two sets of rule atoms, a head and a body.
 */
package com.clarkparsia.pellet.api.term.rule;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * The rule term of the OWL 2 structural model.
 */
public interface Rule extends Axiom {

	TermSet<RuleAtom> getHead();

	TermSet<RuleAtom> getBody();
}
