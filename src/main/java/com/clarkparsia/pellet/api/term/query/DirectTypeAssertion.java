/*
 * Declares an axiom linking one individual to one class expression, given as that individual's
 * type.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;

/**
 * The direct type assertion term of the OWL 2 structural model.
 */
public interface DirectTypeAssertion extends Axiom {

	Individual getIndividual();

	ClassExpression getType();
}
