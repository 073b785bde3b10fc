/*
 * A fluent builder for clauses. Callers set the head arguments, the body atoms and, optionally, an
 * originating object or a pair of premises, then call build or buildNoRename. Which clause class
 * is produced depends on which optional pieces were set. build also passes the result through
 * ClauseUtilities.renameVariables.
 */
package com.clarkparsia.blackout;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

public final class QueryBuilder<T> {

	private final List<Term> mBody = Lists.newArrayList();
	private       Term       mHead;

	private Clause mMain;
	private Clause mSide;

	private T mOriginal;

	private QueryBuilder() {
	}

	public static <T> QueryBuilder<T> newQuery() {
		return new QueryBuilder<T>();
	}
	
	public static <T> QueryBuilder<T> newQuery(T theOriginal) {
		return new QueryBuilder<T>().original(theOriginal);
	}

	private QueryBuilder<T> original(T theOriginal) {
		mOriginal = theOriginal;
		return this;
	}

	public QueryBuilder<T> headArgs(List<? extends Term> theArgs) {
		mHead = TermFactory.queryHead(ImmutableList.<Term>copyOf(theArgs));
		return this;
	}
	
	public QueryBuilder<T> headArgs(Term... theArgs) {
		mHead = TermFactory.queryHead(ImmutableList.<Term>copyOf(theArgs));
		return this;
	}

	/**
	 * Each body call replaces the earlier body instead of appending to it.
	 */
	public QueryBuilder<T> body(Collection<Term> theBodyAtoms) {
		mBody.clear();
		mBody.addAll(theBodyAtoms);
		return this;
	}

	public QueryBuilder<T> body(Term... theTerm) {
		mBody.clear();
		mBody.addAll(Arrays.asList(theTerm));
		return this;
	}

	public QueryBuilder<T> mainPremise(Clause theMain) {
		mMain = theMain;
		return this;
	}

	public QueryBuilder<T> sidePremise(Clause theSide) {
		mSide = theSide;
		return this;
	}

	public Clause buildNoRename() {
		return getClause(mBody, mHead, false);
	}

	public Clause build() {
		return getClause(mBody, mHead, true);
	}

	private Clause getClause(List<Term> body, Term head, boolean renameClause) {
		final Clause result;
		// An original object takes priority over premises. Premises are used only when both main
		// and side are set; otherwise a plain clause is built. If headArgs was never called, the
		// head passed on is null.
		if (mOriginal != null) {
			result = new ObjectClauseImpl<>(body, head, mOriginal);
		}
		else if (mMain != null && mSide != null) {
			result = new InferredClauseImpl(body, head, mMain, mSide);
		}
		else {
			result = new ClauseImpl(body, head);
		}

		return renameClause ? ClauseUtilities.renameVariables(result) : result;
	}
}
