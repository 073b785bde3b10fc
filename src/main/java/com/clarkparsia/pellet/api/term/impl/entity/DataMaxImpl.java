/*
 * Immutable term pairing a data property and a datatype with an int bound. The bound is the
 * AbstractTerm data, and the property and datatype are the children at indexes 0 and 1. The
 * getters and toString all derive from those two stores, so the rest of the class depends on the
 * constructor's argument order.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DataMax}.
 */
public class DataMaxImpl extends AbstractTerm implements DataMax {

	/**
	 * Any int, including zero or a negative number, is boxed and stored unchanged.
	 */
	public DataMaxImpl(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
		super(theCardinality, ImmutableList.<Term> of(theProperty, theQualification));
	}

	@Override
	public DataProperty getProperty() {
		return (DataProperty) getTerm(0);
	}

	@Override
	public Datatype getQualification() {
		return (Datatype) getTerm(1);
	}

	@Override
	public int getCardinality() {
		return (Integer) getData();
	}

	/**
	 * With bound 1, property p and datatype d, the inherited toString helper gets "1 p d".
	 */
	@Override
	public String toString() {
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
