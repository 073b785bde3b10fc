/*
 * Stores an annotation property and a named term as an immutable two-term axiom and returns each
 * one by position. If the constructor's argument order changed, both getter casts would fail. A
 * visitor receives the axiom itself through its own overload.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link AnnotationPropertyRange}.
 */
public class AnnotationPropertyRangeImpl extends AbstractTerm implements AnnotationPropertyRange {

	public AnnotationPropertyRangeImpl(final AnnotationProperty theProperty, final NamedTerm theRange) {
		super(null, ImmutableList.<Term> of(theProperty, theRange));
	}

	@Override
	public AnnotationProperty getProperty() {
		// Position 0 holds the property, as listed first in the constructor.
		return (AnnotationProperty) getTerm(0);
	}

	@Override
	public NamedTerm getRange() {
		// Position 1 holds the range term.
		return (NamedTerm) getTerm(1);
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
