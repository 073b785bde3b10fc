/*
 * Accumulates per-property chain statistics from concurrent callers under the object's lock and
 * turns them into a read-only map. When the index options disable chain statistics, puts are
 * dropped and build yields an empty map.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;

/**
 * Collects the chain statistics computed for each property (by {@link ComputeChainStatistics}) into a map.
 */
final class ChainStatisticsBuilder {

	private final LongObjectMap<PrecomputedChainStatistics> mStatistics = new LongObjectHashMap<>();

	private final boolean mEnabled;

	ChainStatisticsBuilder(final Metadata theIndexOptions) {
		// Read once, so changing the option later does not affect this builder.
		mEnabled = theIndexOptions.is(IndexOptions.STATISTICS_CHAINS_ENABLED);
	}

	/**
	 * Keep the chain statistics of the property (nothing is kept when chain statistics are disabled)
	 */
	synchronized void setChainStatistics(final long theProperty, final PrecomputedChainStatistics theStatistics) {
		if (mEnabled) {
			// A second call for the same property replaces the earlier statistics.
			mStatistics.put(theProperty, theStatistics);
		}
	}

	synchronized IndexedStatisticsMap<PrecomputedChainStatistics> build() {
		// Copied so that later puts do not show through a map that was already built; lookups of
		// unknown properties return null.
		final LongObjectMap<PrecomputedChainStatistics> aStatistics = new LongObjectHashMap<>(mStatistics);
		return new IndexedStatisticsMap<PrecomputedChainStatistics>() {
			@Override
			public PrecomputedChainStatistics get(final long theId) {
				return aStatistics.get(theId);
			}

			@Override
			public int size() {
				return aStatistics.size();
			}

			@Override
			public void forEach(final LongStatisticsConsumer<PrecomputedChainStatistics> theConsumer) {
				aStatistics.forEach((LongObjectProcedure<PrecomputedChainStatistics>) theConsumer::consume);
			}
		};
	}
}
