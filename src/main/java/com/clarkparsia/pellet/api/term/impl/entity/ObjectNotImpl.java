/*
 * Wraps one class expression as the single child of a complement term with no data, exposing it
 * through getArg and dispatching itself to visitors.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link ObjectNot}.
 */
public class ObjectNotImpl extends AbstractTerm implements ObjectNot {

	public ObjectNotImpl(final ClassExpression theArg) {
		super(null, ImmutableList.<Term> of(theArg));
	}

	@Override
	public ClassExpression getArg() {
		return (ClassExpression) getTerm(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		// Overloads are chosen by static type, so this override is what routes the call to the
		// ObjectNot-specific visit method.
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
