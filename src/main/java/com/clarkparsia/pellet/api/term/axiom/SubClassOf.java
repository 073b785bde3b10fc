/*
 * A subclass axiom whose sub and super sides are both class expressions, filling the two roles of
 * Subsumption.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Subsumption;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;

/**
 * The sub class of term of the OWL 2 structural model.
 */
public interface SubClassOf extends ClassAxiom, Subsumption<ClassExpression, ClassExpression> {

	ClassExpression getSub();

	ClassExpression getSuper();
}
