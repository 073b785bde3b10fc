package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.util.function.Consumer;
import java.util.function.Supplier;

interface ChainStatisticsMap {

    /**
     * Get the statistics for this left-hand side IRI
     *
     * @param left the IRI
     * @return the statistics, or null if it doesn't exist
     */
    public PrecomputedChainStatistics get(long left);

    /**
     * Add the given statistics for the given IRI
     *
     * @param left  the IRI
     * @param stats the stats to add
     */
    public void add(long left, PrecomputedChainStatistics stats);

    /**
     * Update the statistics for the given IRI, creating the statistics if it doesn't exist yet
     *
     * @param left    the IRI to optionally create statistics for, and then update
     * @param updater the update code
     */
    public void update(long left, Consumer<PrecomputedChainStatistics> updater);

    /**
     * Get the number of statistics being maintained
     */
    int size();

    /**
     * Iterate over each IRI<->Statistics pair
     */
    void forEach(IndexedStatisticConsumer consumer);

    /**
     * Does nothing by default; the in-memory map from simple needs no final step.
     */
    public default void finish() {

    }

    /**
     * Simple callback
     */
    interface IndexedStatisticConsumer {

        void consume(long left, PrecomputedChainStatistics stats);
    }

    /**
     * Get a trivial implementation, which just stores the statistics in-memory in a map
     *
     * @param factory the factory to use to create each statistics
     */
    public static ChainStatisticsMap simple(final Supplier<PrecomputedChainStatistics> factory) {
        // Backed by a plain HPPC map with no synchronization of its own.
        return new ChainStatisticsMap() {

            private final LongObjectMap<PrecomputedChainStatistics> mStatsMap = new LongObjectHashMap<>();

            @Override
            public PrecomputedChainStatistics get(final long left) {
                // HPPC returns null for an absent key, which gives the documented null result.
                return mStatsMap.get(left);
            }

            @Override
            public void add(final long left, final PrecomputedChainStatistics stats) {
                // Replaces any statistics already stored under the same left IRI.
                mStatsMap.put(left, stats);
            }

            @Override
            public void update(final long left, final Consumer<PrecomputedChainStatistics> updater) {
                // The updater sees a new statistic before it is stored, so if it throws, nothing
                // is added for that IRI.
                PrecomputedChainStatistics aStats = mStatsMap.get(left);
                if (aStats == null) {
                    aStats = factory.get();
                    updater.accept(aStats);
                    mStatsMap.put(left, aStats);
                }
                else {
                    // Existing statistics are changed in place and need no second put.
                    updater.accept(aStats);
                }
            }

            @Override
            public int size() {
                return mStatsMap.size();
            }

            @Override
            public void forEach(final IndexedStatisticConsumer consumer) {
                // Visits entries in hash-table order, not key or insertion order.
                for (LongObjectCursor<PrecomputedChainStatistics> theCursor : mStatsMap) {
                    consumer.consume(theCursor.key, theCursor.value);
                }
            }
        };
    }
}
