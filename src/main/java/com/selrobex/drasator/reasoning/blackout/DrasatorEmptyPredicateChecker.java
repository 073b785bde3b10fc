package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongArrayList;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicate;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.Maps;

public final class DrasatorEmptyPredicateChecker implements EmptyTermChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmptyTermChecker.class);

	/**
	 * If there are at least this many named graphs contents of which make an IRI not empty,
	 * this IRI is assumed to be not empty, without specific named graphs where it is found listed.
	 */
	static final int NAMED_GRAPH_LIMIT = 100;
	private final Map<String, GraphsPredicate> mPredicatesMap;
	private final long[] mActiveGraphs;

	public DrasatorEmptyPredicateChecker(final IndexReader theReader, final CancelCheck theCheck) {
		mPredicatesMap = computeNonEmptyPredicatesMap(theReader, theCheck);
		mActiveGraphs = ID.ALL_GRAPHS;
	}

	private DrasatorEmptyPredicateChecker(final Map<String, GraphsPredicate> theEmptyPredsMap, final long[] theActiveGraphs) {
		mPredicatesMap = theEmptyPredsMap;
		mActiveGraphs = theActiveGraphs;
	}

	@Override
	public DrasatorEmptyPredicateChecker getView(final long[] theContexts) {
		return new DrasatorEmptyPredicateChecker(mPredicatesMap, theContexts);
	}

	private boolean isEmpty(final String theEntity) {
		final GraphsPredicate aEmptyChecker = mPredicatesMap.get(theEntity);
		// A term absent from the map has no local entries in any graph and is always empty.
		return aEmptyChecker == null || aEmptyChecker.apply(mActiveGraphs);
	}

	@Override
	public boolean isEmptyType(final String type) {
		return isEmpty(type);
	}

	@Override
	public boolean isEmptyProperty(final String property) {
		return isEmpty(property);
	}

	private static Map<String, GraphsPredicate> computeNonEmptyPredicatesMap(final IndexReader theReader, final CancelCheck theCheck) {
		final Map<String, GraphsPredicate> aResult = Maps.newHashMap();
		final Stopwatch aStopwatch = LOGGER.isDebugEnabled() ? Stopwatch.createStarted() : null;
		LOGGER.debug("Computing non-empty predicates");
		// the top class and top properties are always treated as non-empty
		aResult.put(OWL.THING.toString(), ALWAYS_NON_EMPTY);
		aResult.put(OWL.TOP_OBJECT_PROPERTY.toString(), ALWAYS_NON_EMPTY);
		aResult.put(OWL.TOP_DATA_PROPERTY.toString(), ALWAYS_NON_EMPTY);
		// Both scans fill the same map, so an IRI with type and predicate entries ends up with the
		// union of their graphs.
		computeNonEmptyPredicatesMap(theReader.getMappings(), () -> IndexUtils.types(theReader, QuadContexts.LOCAL, theCheck), aResult);
		computeNonEmptyPredicatesMap(theReader.getMappings(), () -> IndexUtils.predicatesWithContexts(theReader, QuadContexts.LOCAL, theCheck), aResult);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Non-empty predicates computed in {} ms", aStopwatch.elapsed(TimeUnit.MILLISECONDS));
		}
		return aResult;
	}

	static void computeNonEmptyPredicatesMap(final MappingDictionary theMappings, final Supplier<SkippingIterator<UnaryCount>> theIndexIterator, final Map<String, GraphsPredicate> theEmptyPredicates) {
		// Sized to the limit because the list is cleared once it holds that many contexts.
		final LongArrayList aNonEmptyGraphs = new LongArrayList(NAMED_GRAPH_LIMIT);
		// Must compare below every ID and context the iterator returns, so the first entry always
		// opens a new interval.
		long aPreviousID = -3L; // arbitrary sentinel value
		long aPreviousContext = -3L; // arbitrary sentinel value
		IRI aPredicate = null;
		try (final SkippingIterator<UnaryCount> aTerms = theIndexIterator.get()) {
			UnaryCount aNext = null;
			while (true) {
				if (aNext == null) {
					if (aTerms.hasNext()) {
						aNext = aTerms.next();
					} else { // empty
						// Flushes the last predicate, which no later ID would otherwise trigger.
						if (!aNonEmptyGraphs.isEmpty()) {
							savePredicate(aPredicate.toString(), aNonEmptyGraphs, theEmptyPredicates);
						}
						return;
					}
				}
				// Checked before the pending entry is used, so once the limit is reached that
				// entry and the rest of this predicate's entries are dropped and the predicate is
				// stored as non-empty everywhere. Clearing the list keeps the end-of-input flush
				// from saving it again.
				if (aNonEmptyGraphs.size() >= NAMED_GRAPH_LIMIT) {
					assert aPredicate != null;
					// many non-empty graphs, assume not empty, i.e. act as if it were in all graphs
					theEmptyPredicates.put(aPredicate.toString(), ALWAYS_NON_EMPTY);
					// skip past the remaining entries of this predicate
					aNonEmptyGraphs.clear();
					aNext = aTerms.skipTo(UnaryCounts.create(aPreviousID + 1, 0L, -2L)) ? aTerms.next() : null;
					continue;
				}
				// Relies on the iterator yielding entries sorted by ID and then by context; a
				// smaller ID would be folded into the current predicate.
				if (aNext.getX() > aPreviousID) {
					if (!aNonEmptyGraphs.isEmpty()) {
						// already in a different predicate interval, put the previous one away before continuing
						savePredicate(aPredicate.toString(), aNonEmptyGraphs, theEmptyPredicates);
						aNonEmptyGraphs.clear();
					}
					aPreviousID = aNext.getX();
					aPreviousContext = -3L;
					// Non-IRI IDs are skipped after aPreviousID is updated, so their entries never
					// reach the list and are never saved.
					final Value aValue = theMappings.getValue(aNext.getX());
					if (!(aValue instanceof IRI)) {
						// skip past the remaining entries of this ID
						aNext = aTerms.skipTo(UnaryCounts.create(aNext.getX() + 1, 0L, -2L)) ? aTerms.next() : null;
						continue;
					}
					aPredicate = (IRI) aValue;
				}
				// Adding a context only when it grows drops repeats of the same context and keeps
				// the list sorted ascending, which NotEmptyInGraphs asserts and its binary search
				// needs.
				if (aNext.getContext() > aPreviousContext) {
					// NB. there may be additional quads in the same context with a different object
					aNonEmptyGraphs.add(aNext.getContext());
				}
				aPreviousContext = aNext.getContext();
				aNext = null;

			}
		}
	}

	private static void savePredicate(final String theName, final LongArrayList theNonEmptyGraphs, final Map<String, GraphsPredicate> theEmptyPredicates) {
		// An IRI seen both as a type and as a predicate, or one of the preset top terms, is
		// combined with its earlier entry instead of replacing it.
		theEmptyPredicates.merge(theName, new NotEmptyInGraphs(theNonEmptyGraphs.toArray()), GraphsPredicate::combine);
	}

	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public String toString() {
		return mPredicatesMap.size() + " non-empty terms";
	}

	interface GraphsPredicate extends Predicate<long[]> {

		/**
		 * @return the contexts IDs (sorted ascending) in which this term is known to have triples
		 *  ({@link ID#ALL_GRAPHS} for a term treated as non-empty everywhere)
		 */
		long[] getWhereNonEmpty();

		static GraphsPredicate combine(final GraphsPredicate theOne, final GraphsPredicate theOther) {
			if (theOne.getWhereNonEmpty().length == 0) {
				return theOther;
			} else if (theOne.getWhereNonEmpty().length == 0) {
				return theOne;
			} else {
				if (theOne != ALWAYS_NON_EMPTY && theOther != ALWAYS_NON_EMPTY) {
					return new NotEmptyInGraphs(ArrayUtil.merge(theOne.getWhereNonEmpty(), theOther.getWhereNonEmpty()));
				} else {
					return ALWAYS_NON_EMPTY;
				}
			}
		}
	}

	private static final class NotEmptyInGraphs implements GraphsPredicate {

		private final long[] mGraphs;

		NotEmptyInGraphs(final long[] theGraphs) {
			assert !ID.isWildcard(theGraphs);
			assert ArrayUtils.isSorted(theGraphs);
			mGraphs = theGraphs;
		}

		@Override
		public long[] getWhereNonEmpty() {
			return mGraphs;
		}

		/**
		 * For example, with mGraphs [3, 7, 12] and active graphs [5, 7], 7 is found and the term
		 * is not empty; with [5, 9] it is empty.
		 */
		@Override
		public boolean apply(final long[] theActiveGraphs) {
			if (ID.isWildcard(theActiveGraphs)) {
				return false; // non-empty in at least one graph of all the graphs
			}
			for (final long aGraph : theActiveGraphs) {
				if (Arrays.binarySearch(mGraphs, aGraph) >= 0) {
					return false; // is non-empty in one of the graphs being queried
				}
			}
			return true; // does not appear in any of the graphs being queried
		}

		@Override
		public String toString() {
			return Arrays.toString(mGraphs);
		}
	}

	private static final GraphsPredicate ALWAYS_NON_EMPTY = new GraphsPredicate() {

		private final long[] EVERYWHERE = ID.ALL_GRAPHS;

		@Override
		public long[] getWhereNonEmpty() {
			return EVERYWHERE;
		}

		@Override
		public boolean apply(final long[] theActiveGraphs) {
			return false;
		}

		@Override
		public String toString() {
			return "alwaysNonEmpty";
		}
	};
}
