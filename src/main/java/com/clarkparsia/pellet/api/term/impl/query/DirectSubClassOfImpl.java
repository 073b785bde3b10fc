/*
 * Query term relating a sub class expression to a super class expression, kept as two ordered
 * children with no data. getSub returns the first child and getSuper the second, so the
 * constructor's order encodes which side is which.
 */
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DirectSubClassOf}.
 */
public class DirectSubClassOfImpl extends AbstractTerm implements DirectSubClassOf {

	public DirectSubClassOfImpl(final ClassExpression theSub, final ClassExpression theSuper) {
		// Swapping the arguments would silently reverse the relation, since both children have the
		// same type and no cast would fail.
		super(null, ImmutableList.<Term> of(theSub, theSuper));
	}

	@Override
	public ClassExpression getSub() {
		return (ClassExpression) getTerm(0);
	}

	@Override
	public ClassExpression getSuper() {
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
