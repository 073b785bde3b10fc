/*
 * Term made of only a data property and a literal value. They are stored in that order as
 * AbstractTerm's child list with no data object, and getProperty and getValue read the two
 * positions back.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DataHasValue}.
 */
public class DataHasValueImpl extends AbstractTerm implements DataHasValue {

	/**
	 * Data is null because nothing beyond the two children is kept. ImmutableList.of throws
	 * NullPointerException if either argument is null.
	 */
	public DataHasValueImpl(final DataProperty theProperty, final LiteralValue theValue) {
		super(null, ImmutableList.<Term> of(theProperty, theValue));
	}

	@Override
	public DataProperty getProperty() {
		return (DataProperty) getTerm(0);
	}

	@Override
	public LiteralValue getValue() {
		return (LiteralValue) getTerm(1);
	}

	/**
	 * The visitor is called with this class's static type, so compile-time overload resolution
	 * picks the DataHasValue case. The unchecked cast returns its result as the caller's T.
	 */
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
