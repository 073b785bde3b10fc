/*
 * Wraps a single datatype as the only child of an AbstractTerm and keeps no data object.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DataNot}.
 */
public class DataNotImpl extends AbstractTerm implements DataNot {

	/**
	 * ImmutableList.of rejects a null argument with a NullPointerException, so every instance has
	 * exactly one child.
	 */
	public DataNotImpl(final Datatype theArg) {
		super(null, ImmutableList.<Term> of(theArg));
	}

	/**
	 * Index 0 is always the datatype given to the constructor.
	 */
	@Override
	public Datatype getArg() {
		return (Datatype) getTerm(0);
	}

	/**
	 * The unchecked cast hands the visitor's result back as whatever T the caller chose.
	 */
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
