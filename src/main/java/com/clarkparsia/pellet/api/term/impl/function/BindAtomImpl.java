/*
 * Pairs a variable with the expression bound to it, stored as two ordered children with no data.
 * getVar casts index 0 and getValue index 1, and the accept overloads pass this term to the
 * visitor's overload for its type.
 */
package com.clarkparsia.pellet.api.term.impl.function;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link BindAtom}.
 */
public class BindAtomImpl extends AbstractTerm implements BindAtom {

	public BindAtomImpl(final Variable theVar, final Expression theValue) {
		// The variable must come first, because the getters depend on this order.
		super(null, ImmutableList.<Term> of(theVar, theValue));
	}

	@Override
	public Variable getVar() {
		return (Variable) getTerm(0);
	}

	@Override
	public Expression getValue() {
		return (Expression) getTerm(1);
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
