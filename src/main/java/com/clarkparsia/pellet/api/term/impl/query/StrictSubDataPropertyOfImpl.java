/*
 * Holds a strict sub data property relation as an immutable pair of data properties, sub at
 * position 0 and super at position 1, and sends visitors to their StrictSubDataPropertyOf
 * overload.
 */
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link StrictSubDataPropertyOf}.
 */
public class StrictSubDataPropertyOfImpl extends AbstractTerm implements StrictSubDataPropertyOf {

	public StrictSubDataPropertyOfImpl(final DataProperty theSub, final DataProperty theSuper) {
		super(null, ImmutableList.<Term> of(theSub, theSuper));
	}

	@Override
	public DataProperty getSub() {
		return (DataProperty) getTerm(0);
	}

	@Override
	public DataProperty getSuper() {
		return (DataProperty) getTerm(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		// The visitor's result is typed as some supertype of T, so narrowing it to T is unchecked,
		// and because of erasure no check happens at this point.
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
