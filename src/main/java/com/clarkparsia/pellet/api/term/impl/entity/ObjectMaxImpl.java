/*
 * Models a qualified maximum-cardinality restriction. The cardinality travels as the term's data,
 * and the property and qualifying class are two ordered children. Getters read them back by
 * position and type cast, and toString renders them in that order.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link ObjectMax}.
 */
public class ObjectMaxImpl extends AbstractTerm implements ObjectMax {

	public ObjectMaxImpl(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
		super(theCardinality, ImmutableList.<Term> of(theProperty, theQualification));
	}

	@Override
	public ObjectProperty getProperty() {
		return (ObjectProperty) getTerm(0);
	}

	@Override
	public ClassExpression getQualification() {
		return (ClassExpression) getTerm(1);
	}

	@Override
	public int getCardinality() {
		// The int was autoboxed to Integer in the constructor, so this cast and unboxing succeed
		// for instances built by this class.
		return (Integer) getData();
	}

	@Override
	public String toString() {
		// For cardinality 2, property p and class C the helper receives "2 p C", using each part's
		// own toString.
		return toString(getCardinality() + " " + getProperty() + " " + getQualification());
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
