/*
 * Asserts that an individual has a literal value for a data property, kept as an immutable
 * subject, property and object list. Each getter reads a fixed position, so the constructor's
 * argument order decides what every getter returns. Visiting dispatches on the assertion as a
 * whole.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DataPropertyAssertion}.
 */
public class DataPropertyAssertionImpl extends AbstractTerm implements DataPropertyAssertion {

	public DataPropertyAssertionImpl(final Individual theSubject, final DataProperty theProperty, final LiteralValue theObject) {
		super(null, ImmutableList.<Term> of(theSubject, theProperty, theObject));
	}

	@Override
	public Individual getSubject() {
		// Position 0 holds the individual.
		return (Individual) getTerm(0);
	}

	@Override
	public DataProperty getProperty() {
		// Position 1 holds the data property.
		return (DataProperty) getTerm(1);
	}

	@Override
	public LiteralValue getObject() {
		// Position 2 holds the literal value.
		return (LiteralValue) getTerm(2);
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
