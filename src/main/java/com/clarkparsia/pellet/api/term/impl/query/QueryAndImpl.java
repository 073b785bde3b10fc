/*
 * Conjunction of query atoms, held as an ImmutableSet of children with no data. It is exposed as a
 * set, an iterator, a size and a membership test, all backed by the same children.
 */
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Immutable implementation of {@link QueryAnd}.
 */
public class QueryAndImpl extends AbstractTerm implements QueryAnd {

	public QueryAndImpl(final Iterable<? extends QueryAtom> theArgs) {
		// Copying into a set drops repeated atoms and keeps first-seen order, so atoms A, B, A
		// give a conjunction of size 2.
		super(null, ImmutableSet.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<QueryAtom> getArgs() {
		// The cast relies on the children being the set of query atoms built in the constructor.
		return (Set<QueryAtom>) getTerms();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<QueryAtom> iterator() {
		return (Iterator<QueryAtom>) getTerms().iterator();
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
