/*
 * Gathers the clauses produced from a knowledge base, grouped by the predicate ID of each clause
 * head, together with consistency queries made from clauses whose head is the inconsistency
 * predicate. The Builder is a ClauseHandler: each handled clause goes into an insertion-ordered
 * set for its predicate, is counted only if new, and on the inconsistency predicate also becomes a
 * query. build() hands the builder's own collections to the result without copying them.
 */
package com.clarkparsia.blackout;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;

import java.util.Collection;
import java.util.List;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * The result of a clausification of some knowledge base.
 * </p>
 *
 */
public final class ClausificationResult {

	/**
	 * Values are LinkedHashSets created by the Builder, keeping insertion order and dropping
	 * duplicates within a predicate.
	 */
	private final LongObjectMap<Collection<Clause>> mClauses;

	private final Collection<Clause> mConsistencyQueries;

	private final KnowledgeBase mKB;

	/**
	 * Counts distinct clauses across all predicates; consistency queries are not added to it.
	 */
	private final int mSize;

	private ClausificationResult(final KnowledgeBase theKB,
								 final LongObjectMap<Collection<Clause>> theClauses,
								 final Collection<Clause> theConsistencyQueries,
								 final int theSize) {
		mKB = theKB;
		mClauses = theClauses;
		mConsistencyQueries = theConsistencyQueries;
		mSize = theSize;
	}

	public KnowledgeBase getKnowledgeBase() {
		return mKB;
	}

	public Iterable<Clause> getClauses() {
		// hppc values() yields cursors, so each is unwrapped to its collection and the collections
		// are concatenated lazily.
		return Iterables.concat(Iterables.transform(mClauses.values(), theCursor -> theCursor.value));
	}

	public Collection<Clause> getClauses(final long thePredicateID) {
		final Collection<Clause> aClauses = mClauses.get(thePredicateID);
		// An unknown predicate gives an empty immutable set rather than null.
		return aClauses == null
				? ImmutableSet.<Clause>of()
				: aClauses;
	}

	public Collection<Clause> getConsistencyQueries() {
		return mConsistencyQueries;
	}

	@VisibleForTesting
	protected boolean containsClause(final Clause theClause) {
		final long aPrediceteID = getPredicateID(theClause);
		return getClauses(aPrediceteID).contains(theClause) || mConsistencyQueries.contains(theClause);
	}

	public int size() {
		return mSize;
	}

	@Override
	public String toString() {
		return "Clauses: " + mClauses + " Consistency queries: " + mConsistencyQueries;
	}

	private static long getPredicateID(final Clause theClause) {
		return ((FunctionalTerm) theClause.getHead()).getPredicateID();
	}

	public static Builder builder(final KnowledgeBase theKB) {
		return new Builder(theKB);
	}

	public static class Builder implements ClauseHandler {

		private final KnowledgeBase mKB;

		private final LongObjectMap<Collection<Clause>> mClauses = new LongObjectHashMap<>();

		private final List<Clause> mConsistencyQueries = Lists.newArrayList();

		private int mSize = 0;

		private Builder(final KnowledgeBase theKB) {
			mKB = theKB;
		}

		@Override
		public void handleClause(final Clause theClause) {
			final long aPrediceteID = getPredicateID(theClause);
			Collection<Clause> aClauses = mClauses.get(aPrediceteID);
			if (aClauses == null) {
				aClauses = Sets.newLinkedHashSet();
				mClauses.put(aPrediceteID, aClauses);
			}
			// A clause already present for its predicate is ignored: not counted and no second
			// query.
			if (aClauses.add(theClause)) {
				mSize++;
				if (aPrediceteID == TermFactory.INCONSISTENCY_PREDICATE_ID) {
					final Object aOriginal = theClause instanceof ObjectClause ? ((ObjectClause) theClause).original() : null;
					// The query's head arguments are all the clause's variables, with the same
					// body; the original object is carried over for an ObjectClause, otherwise
					// null.
					mConsistencyQueries.add(QueryBuilder.newQuery(aOriginal).headArgs(theClause.getVariables()).body(theClause.getBody()).build());
				}
			}
		}

		public ClausificationResult build() {
			return new ClausificationResult(mKB, mClauses, mConsistencyQueries, mSize);
		}
	}
}
