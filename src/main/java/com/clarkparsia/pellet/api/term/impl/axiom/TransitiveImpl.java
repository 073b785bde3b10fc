/*
 * Wraps one object property as an immutable transitivity axiom term. The property is the only
 * child, at index 0, and the data value is null. accept routes this object to the visitor overload
 * for its static type.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link Transitive}.
 */
public class TransitiveImpl extends AbstractTerm implements Transitive {

	public TransitiveImpl(final ObjectProperty theProperty) {
		// The list has one element, so getProperty's getTerm(0) always finds it. A null argument
		// makes ImmutableList.of throw.
		super(null, ImmutableList.<Term> of(theProperty));
	}

	@Override
	public ObjectProperty getProperty() {
		return (ObjectProperty) getTerm(0);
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
