/*
 * Holds an immutable, duplicate-free set of terms with no data value, and makes visiting the set
 * mean visiting each member in iteration order. The constructor copies its input once. getArgs,
 * iterator, size and contains all read that copy through getTerms, so later changes to the
 * caller's collection are not seen.
 */
package com.clarkparsia.pellet.api.term.impl;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A plain set of terms, as held by rules (head and body), keys and disjoint unions. Visiting the set visits each of
 * its members in turn.
 */
public class TermSetImpl<T extends Term> extends AbstractTerm implements TermSet<T> {

	public TermSetImpl(final Iterable<? extends T> theTerms) {
		// copyOf drops repeats and keeps first-seen order, so the input [a, b, a] gives size 2 and
		// iterates a then b.
		super(null, ImmutableSet.copyOf(theTerms));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<T> getArgs() {
		return (Set<T>) getTerms();
	}

	@Override
	public Iterator<T> iterator() {
		return getArgs().iterator();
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
	public <V> V accept(final TermVisitor<? super V> theVisitor) {
		V aResult = null;
		for (T aTerm : this) {
			// Each call overwrites aResult, so only the last member's result is returned: for {a,
			// b} it is b's result. For an empty set the loop never runs and null comes back.
			aResult = aTerm.<V> accept(theVisitor);
		}
		return aResult;
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		for (T aTerm : this) {
			aTerm.accept(theVisitor);
		}
	}

	@Override
	public String toString() {
		return getTerms().toString();
	}
}
