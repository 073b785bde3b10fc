/*
 * Asserts that a property links a subject individual to an object individual. It is stored as an
 * immutable term with children at indices 0, 1 and 2 and no data value. The getters cast those
 * positions back, and accept dispatches to the visitor by this class's static type.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link ObjectPropertyAssertion}.
 */
public class ObjectPropertyAssertionImpl extends AbstractTerm implements ObjectPropertyAssertion {

	public ObjectPropertyAssertionImpl(final Individual theSubject, final ObjectProperty theProperty, final Individual theObject) {
		// Argument order becomes child order. For example, (a, p, b) makes getSubject return a and
		// getObject return b, while (b, p, a) states the reverse link.
		super(null, ImmutableList.<Term> of(theSubject, theProperty, theObject));
	}

	@Override
	public Individual getSubject() {
		return (Individual) getTerm(0);
	}

	@Override
	public ObjectProperty getProperty() {
		return (ObjectProperty) getTerm(1);
	}

	@Override
	public Individual getObject() {
		return (Individual) getTerm(2);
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
