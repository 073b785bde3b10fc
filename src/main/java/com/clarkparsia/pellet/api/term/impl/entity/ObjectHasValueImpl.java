/*
 * Represents a has-value restriction that pairs an object property with one individual. The two
 * are stored as an ordered two-child list handed to AbstractTerm, with no data value. The getters
 * read the children back by position and cast them, so the constructor's argument order fixes
 * which index each getter uses.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link ObjectHasValue}.
 */
public class ObjectHasValueImpl extends AbstractTerm implements ObjectHasValue {

	public ObjectHasValueImpl(final ObjectProperty theProperty, final Individual theValue) {
		// ImmutableList.of rejects null elements, so a null property or value fails here with a
		// NullPointerException.
		super(null, ImmutableList.<Term> of(theProperty, theValue));
	}

	@Override
	public ObjectProperty getProperty() {
		return (ObjectProperty) getTerm(0);
	}

	@Override
	public Individual getValue() {
		return (Individual) getTerm(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		// Overloads are resolved from the static type of this, so each term class needs its own
		// accept to reach the visit overload for its type.
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
