/*
 * Declares a class expression as the range of an object property, with the same layout as
 * ObjectPropertyDomainImpl: property at index 0, class expression at index 1, null data. Only the
 * class and the visitor overload picked by accept distinguish range from domain.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link ObjectPropertyRange}.
 */
public class ObjectPropertyRangeImpl extends AbstractTerm implements ObjectPropertyRange {

	public ObjectPropertyRangeImpl(final ObjectProperty theProperty, final ClassExpression theRange) {
		// getRange reads index 1, so the range must stay second in this list.
		super(null, ImmutableList.<Term> of(theProperty, theRange));
	}

	@Override
	public ObjectProperty getProperty() {
		return (ObjectProperty) getTerm(0);
	}

	@Override
	public ClassExpression getRange() {
		return (ClassExpression) getTerm(1);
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
