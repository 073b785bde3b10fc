package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The same individual term of the OWL 2 structural model.
 */
public interface SameIndividual extends Assertion, TermSet<Individual>, RuleAtom {
}
