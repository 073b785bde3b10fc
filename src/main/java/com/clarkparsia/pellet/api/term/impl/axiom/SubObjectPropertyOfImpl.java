/*
 * Expresses that one object property is a sub-property of another. The immutable term holds sub at
 * index 0 and super at index 1, with null data. The getters cast by position, and accept routes to
 * the visitor's overload for this type.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link SubObjectPropertyOf}.
 */
public class SubObjectPropertyOfImpl extends AbstractTerm implements SubObjectPropertyOf {

	public SubObjectPropertyOfImpl(final ObjectProperty theSub, final ObjectProperty theSuper) {
		// Both arguments are single properties of the same type, so their order is all that
		// distinguishes sub from super.
		super(null, ImmutableList.<Term> of(theSub, theSuper));
	}

	@Override
	public ObjectProperty getSub() {
		return (ObjectProperty) getTerm(0);
	}

	@Override
	public ObjectProperty getSuper() {
		return (ObjectProperty) getTerm(1);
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
