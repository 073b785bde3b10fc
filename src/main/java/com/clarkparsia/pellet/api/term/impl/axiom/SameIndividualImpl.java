/*
 * Groups individuals declared to be the same into an immutable term whose children form a set
 * rather than a list. The term also works as a sized, iterable collection of those individuals:
 * size, iteration and membership all delegate to the stored terms.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Immutable implementation of {@link SameIndividual}.
 */
public class SameIndividualImpl extends AbstractTerm implements SameIndividual {

	public SameIndividualImpl(final Iterable<? extends Individual> theArgs) {
		// ImmutableSet.copyOf drops repeats and keeps first-seen order. For example, arguments a,
		// b, a give two children, a and b, and size 2. A null element throws NullPointerException.
		super(null, ImmutableSet.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<Individual> getArgs() {
		// This unchecked cast relies on getTerms returning the set built in the constructor.
		return (Set<Individual>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Individual> iterator() {
		return (Iterator<Individual>) getTerms().iterator();
	}

	@Override
	public int size() {
		return getTerms().size();
	}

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
