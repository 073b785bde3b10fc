/*
 * Estimates how often pairs of predicates share an object, from quads read in object-sorted (OSPC)
 * order. Either compute() scans the index directly or startStreaming() registers a listener that
 * is fed quads during another pass; reportResult() then hands the result to the callbacks,
 * preferring the streaming one when present. The listener groups consecutive quads by object and
 * counts each predicate's quads for that object. When the object changes, it adds the product of
 * the counts for every predicate pair to a map bounded by MAX_PROPERTIES.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.carrotsearch.hppc.LongIntMap;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerBase;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.process.Liveness;

import java.util.Comparator;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectJoinCardinalityStatisticsBuilder implements StreamingStatisticsComputation<RestrictedStatisticsMap<PrecomputedObjectJoinCardinality>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectJoinCardinalityStatisticsBuilder.class);

	private RestrictedStatisticsMap<PrecomputedObjectJoinCardinality> mResult;

	private PredicatePairBuilder mStreamingBuilder;

	private TernaryIndex getObjectSortedIndex(IndexReader theReader) {
		return theReader.getTernaryIndex(IndexOrders.selectOrder(theReader, IndexOrder.OSPC));
	}

	static long getMaxProgress(final long theDataSize) {
		// One progress unit per quad, matching what compute() reports.
		return theDataSize;
	}

	@Override
	public void reportResult(IndexReader theReader, StatisticsBuildCallbacks<?, ?> theCallbacks, CancelCheck check) {

		LOGGER.debug("Reporting ObjectJoinCardinality Statistics Results.");
		if (mStreamingBuilder != null) {
			// A streaming result replaces any from compute(); with neither, nothing is reported.
			mResult = mStreamingBuilder.build();
			mResult.finish();
		}

		if (mResult != null) {
			theCallbacks.objectJoinStatistics(mResult);
		}
	}

	@Override
	public void compute(IndexReader theReader, Liveness theAlive) {
		ProgressReporter aReporter = theAlive.reporter().orElse(ProgressReporter.SILENT);
    TernaryIndex aOSPC = getObjectSortedIndex(theReader);

    PredicatePairBuilder aBuilder = new PredicatePairBuilder();

    int aLocalProgress = 0;
    try (SkippingIterator<Quad> aIterator = aOSPC.iterator(ReadOptions.DISABLE_CACHE_REUSE_QUAD, theAlive)) {
      while (aIterator.hasNext()) {
        aBuilder.added(aIterator.next());

        // The post-increment compares the old value, so progress is checked and reported every
        // 10,001 quads before the counter restarts; the remainder is reported after the loop.
        if (aLocalProgress++ == 10_000) {
          theAlive.check();
          aReporter.increment(aLocalProgress);
          aLocalProgress = 0;
        }
      }
    }

    // Flushes the last object's predicates, which added() only handles when a larger object
    // arrives.
    aBuilder.finish();
    aReporter.increment(aLocalProgress);
    mResult = aBuilder.build();
	}

	@Override
	public void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
    mStreamingBuilder = new PredicatePairBuilder();

    // Registers for OSPC so quads arrive grouped by object, which added() relies on.
    theListenerTarget.accept(IndexOrder.OSPC, mStreamingBuilder);
	}

	private static class PredicatePairBuilder extends IndexListenerBase<Quad> {

		final int mMaximumProperties = MemPropertyStatistics.MAX_PROPERTIES;

		final RestrictedStatisticsMap<PrecomputedObjectJoinCardinality> mSampledPairs;

    LongIntMap aSeenPredicates;

    long aCurrentObject;

    long aPreviousObject;

		PredicatePairBuilder() {
      // Built with 4 × MAX_PROPERTIES and MAX_PROPERTIES as its two size arguments, with entries
      // ordered by average join cardinality.
      this.mSampledPairs = RestrictedStatisticsMap.sequentialPooled(() -> PrecomputedObjectJoinCardinality.create(),
                                                                    PrecomputedObjectJoinCardinality::reset,
                                                                    Comparator.comparingDouble(PrecomputedObjectJoinCardinality::getAvgJoinCardinality),
                                                                    4*mMaximumProperties,
                                                                    mMaximumProperties);
      aSeenPredicates = new LongIntHashMap();
      // -1 means no object has been seen yet, so the first quad triggers no flush.
      aCurrentObject = -1;
      aPreviousObject = -1;
		}

		@Override
		public void added(Quad aNext) {
      final long aObject = aNext.getZ();

      // Objects must arrive in ascending order; a larger object flushes the counts gathered for
      // the previous one.
      if (aObject > aCurrentObject) {
        if (aCurrentObject > 0 && !aSeenPredicates.isEmpty()) {
          processPredicatesForObject(aSeenPredicates, mSampledPairs);
        }
        aPreviousObject = aCurrentObject;
        aCurrentObject = aObject;
        aSeenPredicates.clear();
      }

      // Once MAX_PROPERTIES distinct predicates are counted for an object, later quads for it are
      // skipped, including ones for predicates already counted.
      if (aSeenPredicates.size() >= mMaximumProperties ) {
        return;
      }

      aSeenPredicates.putOrAdd(aNext.getY(), 1, 1);
		}

		@Override
		public void finish() {
      processPredicatesForObject(aSeenPredicates, mSampledPairs);
      mSampledPairs.finish();
		}

		RestrictedStatisticsMap<PrecomputedObjectJoinCardinality> build() {
			return mSampledPairs;
		}

		private void processPredicatesForObject(LongIntMap theSeenPredicates, RestrictedStatisticsMap<PrecomputedObjectJoinCardinality> theStats) {
			long[] keys = theSeenPredicates.keys().toArray();
      for (int i = 0; i < keys.length; i++) {
        for (int j = i; j < keys.length; j++) {
          // With j starting at i, each unordered pair, including a predicate with itself, is
          // visited once: counts 2 and 3 give 4, 6 and 9. The long cast keeps the product from
          // overflowing int.
          long product = (long) theSeenPredicates.get(keys[i])*theSeenPredicates.get(keys[j]);
          long smallerID = Long.min(keys[i], keys[j]);
          long largerID = Long.max(keys[i], keys[j]);

          // Entries are keyed by the smaller predicate id and record the larger one, so (a, b) and
          // (b, a) land in the same place.
          if (theStats.get(smallerID) == null) {
            PrecomputedObjectJoinCardinality newStat = new PrecomputedObjectJoinCardinality();
            newStat.add(largerID, product);
            // update receives newStat::copyTo rather than newStat, so the first pair's value is
            // copied into whatever instance the map supplies.
            theStats.update(smallerID, newStat::copyTo);
          }
          else {
            theStats.get(smallerID).add(largerID, product);
          }
        }
      }
		}
	}
}
