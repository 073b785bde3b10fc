/*
 * States that one annotation property is a sub-property of another. The immutable term holds the
 * sub property at index 0 and the super property at index 1, with null data. The getters cast by
 * position, and accept dispatches to the visitor.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link SubAnnotationPropertyOf}.
 */
public class SubAnnotationPropertyOfImpl extends AbstractTerm implements SubAnnotationPropertyOf {

	public SubAnnotationPropertyOfImpl(final AnnotationProperty theSub, final AnnotationProperty theSuper) {
		// Both arguments have the same type, so swapping them still compiles. It inverts the
		// hierarchy that getSub and getSuper read.
		super(null, ImmutableList.<Term> of(theSub, theSuper));
	}

	@Override
	public AnnotationProperty getSub() {
		return (AnnotationProperty) getTerm(0);
	}

	@Override
	public AnnotationProperty getSuper() {
		return (AnnotationProperty) getTerm(1);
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
