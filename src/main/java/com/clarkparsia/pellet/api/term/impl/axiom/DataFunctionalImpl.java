/*
 * Wraps one data property as an immutable one-term axiom. Its getter reads position 0, and a
 * visitor receives the whole axiom through its overload for this type.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DataFunctional}.
 */
public class DataFunctionalImpl extends AbstractTerm implements DataFunctional {

	public DataFunctionalImpl(final DataProperty theProperty) {
		super(null, ImmutableList.<Term> of(theProperty));
	}

	@Override
	public DataProperty getProperty() {
		// The cast holds because the constructor stores only a DataProperty at this position.
		return (DataProperty) getTerm(0);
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
