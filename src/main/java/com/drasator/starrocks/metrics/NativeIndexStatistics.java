/*
 * Turns the native statistics of one index into an immutable Java object in two steps on a shared
 * Builder. parseSummaryMetrics creates the Builder from the summary struct, parseCompactionMetrics
 * fills it from the compaction struct, and build() makes the final object. Both parsers read from
 * the buffer position and leave it just past their struct, so several structs in one buffer can be
 * read in sequence. The memtable and compaction parts are themselves builders, built only when the
 * outer object is.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;

/**
 * Statistics of one index (or column family) of a database, as the native library reports them in
 * two structs: the summary (memtables, keys, levels, files, memory, background work) and the
 * compaction details.
 */
public final class NativeIndexStatistics {

    /**
     * Built from the Builder's memtable builder, which also receives the stall and slowdown counts
     * read from the summary.
     */
    private final NativeMemtableStatistics memtableStats;
    private final NativeCompactionMetrics compactionStats;
    private final long numKeys;
    private final int numLevels;
    private final long liveDataSize;
    private final long totalFileCount;
    private final long totalMemoryUsage;
    private final long estimatedTableReaderMemory;
    private final long numRunningFlushes;
    private final long numRunningCompactions;
    private final long pendingCompactionCount;
    private final long pendingMemtableFlushCount;
    private final long backgroundErrors;

    private NativeIndexStatistics(final Builder theBuilder) {
        // The nested builders are built here, so all parsing must be done before build().
        memtableStats = theBuilder.memtableStats.build();
        compactionStats = theBuilder.compactionStats.build();
        numKeys = theBuilder.numKeys;
        numLevels = theBuilder.numLevels;
        liveDataSize = theBuilder.liveDataSize;
        totalFileCount = theBuilder.totalFileCount;
        totalMemoryUsage = theBuilder.totalMemoryUsage;
        estimatedTableReaderMemory = theBuilder.estimatedTableReaderMemory;
        numRunningFlushes = theBuilder.numRunningFlushes;
        numRunningCompactions = theBuilder.numRunningCompactions;
        pendingCompactionCount = theBuilder.pendingCompactionCount;
        pendingMemtableFlushCount = theBuilder.pendingMemtableFlushCount;
        backgroundErrors = theBuilder.backgroundErrors;
    }

    /**
     * Reads a summary struct at the buffer's position and moves past it. The struct is 26 longs: the
     * ten memtable figures, then the number of keys, levels, live data size, files, memory usage,
     * table reader memory, running flushes, running compactions, pending compaction bytes, pending
     * memtable flushes, background errors, compaction stalls, slowdowns, and three slots the native
     * side reserves.
     */
    public static Builder parseSummaryMetrics(final ByteBuffer theNativeStruct) {
        final Builder aBuilder = new Builder();
        aBuilder.memtableStats = NativeMemtableStatistics.parseSummaryMetrics(theNativeStruct);
        aBuilder.numKeys = theNativeStruct.getLong();
        // The native slot is 8 bytes like the others; only the value is narrowed to int.
        aBuilder.numLevels = (int) theNativeStruct.getLong();
        aBuilder.liveDataSize = theNativeStruct.getLong();
        aBuilder.totalFileCount = theNativeStruct.getLong();
        aBuilder.totalMemoryUsage = theNativeStruct.getLong();
        aBuilder.estimatedTableReaderMemory = theNativeStruct.getLong();
        aBuilder.numRunningFlushes = theNativeStruct.getLong();
        aBuilder.numRunningCompactions = theNativeStruct.getLong();
        aBuilder.pendingCompactionCount = theNativeStruct.getLong();
        aBuilder.pendingMemtableFlushCount = theNativeStruct.getLong();
        aBuilder.backgroundErrors = theNativeStruct.getLong();
        // The stall and slowdown counts follow background errors in the struct, but they are
        // stored on the memtable statistics.
        aBuilder.memtableStats.setCompactionStallCount(theNativeStruct.getLong());
        aBuilder.memtableStats.setSlowdownCount(theNativeStruct.getLong());
        // Skips the three reserved slots, 24 bytes, which brings the read to 26 × 8 = 208 bytes
        // from the start of the struct.
        theNativeStruct.position(theNativeStruct.position() + 3 * Long.BYTES);
        return aBuilder;
    }

    public NativeMemtableStatistics getMemtableStats() {
        return memtableStats;
    }

    public NativeCompactionMetrics getCompactionStats() {
        return compactionStats;
    }

    public long getNumKeys() {
        return numKeys;
    }

    public int getNumLevels() {
        return numLevels;
    }

    public long getLiveDataSize() {
        return liveDataSize;
    }

    public long getTotalFileCount() {
        return totalFileCount;
    }

    public long getTotalMemoryUsage() {
        return totalMemoryUsage;
    }

    public long getEstimatedTableReaderMemory() {
        return estimatedTableReaderMemory;
    }

    public long getNumRunningFlushes() {
        return numRunningFlushes;
    }

    public long getNumRunningCompactions() {
        return numRunningCompactions;
    }

    public long getPendingCompactionCount() {
        return pendingCompactionCount;
    }

    public long getPendingMemtableFlushCount() {
        return pendingMemtableFlushCount;
    }

    public long getBackgroundErrors() {
        return backgroundErrors;
    }

    public static class Builder {
        /**
         * parseSummaryMetrics replaces this with the parsed memtable builder; the default serves
         * only a Builder made with new.
         */
        private NativeMemtableStatistics.Builder memtableStats = new NativeMemtableStatistics.Builder();
        /**
         * Final, because parseCompactionMetrics fills this same builder instead of replacing it.
         * The compaction figures therefore come only from that parser.
         */
        private final NativeCompactionMetrics.Builder compactionStats = new NativeCompactionMetrics.Builder();
        private long numKeys;
        private int numLevels;
        private long liveDataSize;
        private long totalFileCount;
        private long totalMemoryUsage;
        private long estimatedTableReaderMemory;
        private long numRunningFlushes;
        private long numRunningCompactions;
        private long pendingCompactionCount;
        private long pendingMemtableFlushCount;
        private long backgroundErrors;

        /**
         * The size of the compaction struct of one index: the level figures summed over the levels,
         * then the eight stall and slowdown counts.
         */
        public static int compactionNativeSize() {
            // This parser reads 136 bytes of level figures and then 64 bytes of counts, so this
            // size and the parse must stay in step.
            return NativeCompactionMetrics.BASE_NATIVE_SIZE;
        }

        /**
         * Reads a compaction struct at the buffer's position and moves past it: the summed level
         * figures, then the total slowdowns, total stops, slowdowns and stops pending compaction,
         * level-0 slowdowns and stops, and level-0 slowdowns and stops with compaction.
         */
        public Builder parseCompactionMetrics(final ByteBuffer theNativeStruct) {
            // parseStruct reads the 136-byte level block and moves the position past it. The eight
            // getLong calls that follow then read the counts in struct order.
            compactionStats.setSumMetrics(NativeLevelCompactionMetrics.parseStruct(theNativeStruct))
                           .setTotalSlowdowns(theNativeStruct.getLong())
                           .setTotalStops(theNativeStruct.getLong())
                           .setSlowdownsPendingCompaction(theNativeStruct.getLong())
                           .setStopsPendingCompaction(theNativeStruct.getLong())
                           .setL0Slowdowns(theNativeStruct.getLong())
                           .setL0Stops(theNativeStruct.getLong())
                           .setL0SlowdownsWithCompaction(theNativeStruct.getLong())
                           .setL0StopsWithCompaction(theNativeStruct.getLong());
            // Returns the same Builder so the call can be chained with build().
            return this;
        }

        /**
         * Lets a caller read the level count from the summary before the object is built.
         */
        public int getNumLevels() {
            return numLevels;
        }

        /**
         * Each call makes a new NativeIndexStatistics from the Builder's current values.
         */
        public NativeIndexStatistics build() {
            return new NativeIndexStatistics(this);
        }
    }
}
