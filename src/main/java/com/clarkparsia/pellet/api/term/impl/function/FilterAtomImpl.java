/*
 * Wraps a single expression as the only child of a filter term with no data, returned by getValue
 * and passed to visitors via accept.
 */
package com.clarkparsia.pellet.api.term.impl.function;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link FilterAtom}.
 */
public class FilterAtomImpl extends AbstractTerm implements FilterAtom {

	public FilterAtomImpl(final Expression theValue) {
		super(null, ImmutableList.<Term> of(theValue));
	}

	@Override
	public Expression getValue() {
		return (Expression) getTerm(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		// The cast to T is unchecked because the visitor's declared result type is only a
		// supertype of T.
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
