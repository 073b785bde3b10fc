/*
 * Disjunction of query atoms kept as an ordered ImmutableList of children with no data; getArgs,
 * iteration, size and contains all read that list.
 */
package com.clarkparsia.pellet.api.term.impl.query;

import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link QueryOr}.
 */
public class QueryOrImpl extends AbstractTerm implements QueryOr {

	public QueryOrImpl(final Iterable<? extends QueryAtom> theArgs) {
		// Unlike a set, the list keeps order and repeats, so atoms A, B, A stay three branches and
		// size returns 3.
		super(null, ImmutableList.copyOf(theArgs));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<QueryAtom> getArgs() {
		// The cast matches the ImmutableList of query atoms that the constructor stores.
		return (List<QueryAtom>) getTerms();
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
