/*
 * Predicate that rejects declaration and annotation axioms and accepts every other axiom.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.term.axiom.Annotation;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import shadow.com.google.common.google.common.base.Predicate;

/**
 * <p>A simple filter which rejects declaration and annotation axioms.</p>
 */
class AxiomConstraintFilter extends BaseTermVisitor<Boolean> implements Predicate<Axiom> {

	@Override
	public boolean apply(final Axiom theAxiom) {
		// A null axiom is accepted, since instanceof is false for null.
		return !(theAxiom instanceof Declaration ||
		         theAxiom instanceof Annotation);
	}
}
