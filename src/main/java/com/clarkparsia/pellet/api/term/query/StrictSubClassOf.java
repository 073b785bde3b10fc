/*
 * Declares an axiom relating a sub class expression to a super class expression;
 * StrictSubClassOfImpl stores it as an immutable pair.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;

/**
 * The strict sub class of term of the OWL 2 structural model.
 */
public interface StrictSubClassOf extends Axiom, Subsumption<ClassExpression, ClassExpression> {

	ClassExpression getSub();

	ClassExpression getSuper();
}
