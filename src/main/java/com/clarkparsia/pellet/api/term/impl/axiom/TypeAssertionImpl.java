/*
 * Asserts that an individual belongs to a class expression. The immutable term stores the
 * individual at index 0, the class expression at index 1 and null data. The getters cast those
 * positions, and accept dispatches to the visitor.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link TypeAssertion}.
 */
public class TypeAssertionImpl extends AbstractTerm implements TypeAssertion {

	public TypeAssertionImpl(final Individual theIndividual, final ClassExpression theType) {
		// The two arguments have different types, so callers cannot swap them without a compile
		// error. getIndividual and getType still depend on this order.
		super(null, ImmutableList.<Term> of(theIndividual, theType));
	}

	@Override
	public Individual getIndividual() {
		return (Individual) getTerm(0);
	}

	@Override
	public ClassExpression getType() {
		return (ClassExpression) getTerm(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
