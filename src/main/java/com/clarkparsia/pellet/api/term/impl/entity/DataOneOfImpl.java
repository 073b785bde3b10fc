/*
 * Holds an immutable set of literal values as AbstractTerm's children. The collection-style
 * methods (getArgs, iterator, size, contains) all delegate to that one child set.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Immutable implementation of {@link DataOneOf}.
 */
public class DataOneOfImpl extends AbstractTerm implements DataOneOf {

	/**
	 * ImmutableSet.copyOf drops duplicates and keeps first-seen order, so literals a, b, a give a
	 * set of size 2 iterated as a, b. A null element causes a NullPointerException.
	 */
	public DataOneOfImpl(final Iterable<? extends LiteralValue> theArgs) {
		super(null, ImmutableSet.copyOf(theArgs));
	}

	/**
	 * The cast to Set holds because the constructor always supplies an ImmutableSet.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Set<LiteralValue> getArgs() {
		return (Set<LiteralValue>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<LiteralValue> iterator() {
		return (Iterator<LiteralValue>) getTerms().iterator();
	}

	@Override
	public int size() {
		return getTerms().size();
	}

	/**
	 * Membership follows the stored literals' equals and hashCode.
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
