/*
 * Holds a set of datatypes as AbstractTerm's children, with no data object. Every accessor is a
 * view of that one set.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Immutable implementation of {@link DataOr}.
 */
public class DataOrImpl extends AbstractTerm implements DataOr {

	/**
	 * Duplicate datatypes collapse: passing d, e, d yields size 2 and iteration order d, e,
	 * because ImmutableSet.copyOf keeps the first occurrence.
	 */
	public DataOrImpl(final Iterable<? extends Datatype> theArgs) {
		super(null, ImmutableSet.copyOf(theArgs));
	}

	/**
	 * The unchecked cast is sound because the constructor only ever passes an ImmutableSet of
	 * Datatype.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Set<Datatype> getArgs() {
		return (Set<Datatype>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Datatype> iterator() {
		return (Iterator<Datatype>) getTerms().iterator();
	}

	@Override
	public int size() {
		return getTerms().size();
	}

	/**
	 * Membership is decided by the set's equals and hashCode on the stored datatypes.
	 */
	@Override
	public boolean contains(final Object theTerm) {
		return getTerms().contains(theTerm);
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
