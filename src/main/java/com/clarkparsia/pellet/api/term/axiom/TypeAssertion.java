/*
 * States that an individual belongs to a class expression; as a RuleAtom it can also stand where
 * rule atoms are expected.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The type assertion term of the OWL 2 structural model.
 */
public interface TypeAssertion extends Assertion, RuleAtom {

	Individual getIndividual();

	ClassExpression getType();
}
