/*
 * Holds an immutable snapshot of twelve memtable counters and sizes, filled either from a native
 * structure or by hand. parseSummaryMetrics reads ten consecutive longs from a ByteBuffer into a
 * Builder. The caller can then set the two stall counters before build() copies every value into
 * the private constructor. Because the constructor is only reached through Builder.build(), the
 * getters and toString expose fields that never change after construction. The read order in
 * parseSummaryMetrics and NATIVE_SIZE must stay in step with the native layout.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;

/**
 * NATIVE_SIZE covers ten longs while the class holds twelve values; compactionStallCount and
 * slowdownCount are not part of the native struct.
 */
public class NativeMemtableStatistics {

    /**
     * The length of the memory structure in native memory.
     * This needs to match the native structure layout.
     * 10 * 8 bytes, one long for each value read by parseSummaryMetrics.
     */
    static final int NATIVE_SIZE = 8 * 10;

    /**
     * The number of immutable memtables that have not yet been flushed
     */
    private final long numImmutableMemtables;

    /**
     * Approximate size of active and unflushed immutable memtables + pinned memtables (in bytes)
     */
    private final long totalMemtableSize;

    /**
     * Approximate size of active and unflushed unpinned immutable memtables (in bytes)
     */
    private final long totalUnpinnedMemtableSize;

    /**
     * Approximate size of pinned memtables (in bytes)
     */
    private final long totalPinnedMemtableSize;

    /**
     * Approximate size of active memtable (in bytes)
     */
    private final long totalActiveMemtableSize;

    /**
     * Approximate size of unflushed immutable memtables (in bytes)
     */
    private final long totalImmutableMemtableSize;

    /**
     * Total number of delete entries in immutable memtables
     */
    private final long numDeletesImmutableMemtables;

    /**
     * Total number of delete entries in active memtable
     */
    private final long numDeletesActiveMemtable;

    /**
     * Total number of entries in immutable memtables
     */
    private final long numEntriesImmutableMemtables;

    /**
     * Total number of entries in the active memtable
     */
    private final long numEntriesActiveMemtable;

    /**
     * Number of compaction stalls due to memtables
     */
    private final long compactionStallCount;

    /**
     * Number of times write speed is slowed down because of memory flush
     * being delayed
     */
    private final long slowdownCount;

    /**
     * Being private leaves Builder.build() as the only way to create an instance. Every parameter
     * is a long, so swapping two arguments here or in build() would still compile and silently
     * mislabel the values.
     */
    private NativeMemtableStatistics(final long theNumImmutableMemtables,
                                    final long theTotalMemtableSize,
                                    final long theTotalUnpinnedMemtableSize,
                                    final long theTotalPinnedMemtableSize,
                                    final long theTotalActiveMemtableSize,
                                    final long theTotalImmutableMemtableSize,
                                    final long theNumDeletesImmutableMemtables,
                                    final long theNumDeletesActiveMemtable,
                                    final long theNumEntriesImmutableMemtables,
                                    final long theNumEntriesActiveMemtable,
                                    final long theCompactionStallCount,
                                    final long theSlowdownCount) {
        numImmutableMemtables = theNumImmutableMemtables;
        totalMemtableSize = theTotalMemtableSize;
        totalUnpinnedMemtableSize = theTotalUnpinnedMemtableSize;
        totalPinnedMemtableSize = theTotalPinnedMemtableSize;
        totalActiveMemtableSize = theTotalActiveMemtableSize;
        totalImmutableMemtableSize = theTotalImmutableMemtableSize;
        numDeletesImmutableMemtables = theNumDeletesImmutableMemtables;
        numDeletesActiveMemtable = theNumDeletesActiveMemtable;
        numEntriesImmutableMemtables = theNumEntriesImmutableMemtables;
        numEntriesActiveMemtable = theNumEntriesActiveMemtable;
        compactionStallCount = theCompactionStallCount;
        slowdownCount = theSlowdownCount;
    }

    /**
     * parseSummaryMetrics does not fill this value, so it stays 0 unless
     * Builder.setCompactionStallCount is called before build().
     */
    public long getCompactionStallCount() {
        return compactionStallCount;
    }

    /**
     * Like the stall count, this is absent from the native struct and reads 0 unless
     * Builder.setSlowdownCount is called.
     */
    public long getSlowdownCount() {
        return slowdownCount;
    }

    public long getTotalActiveMemtableSize() {
        return totalActiveMemtableSize;
    }

    public long getTotalMemtableSize() {
        return totalMemtableSize;
    }

    public long getTotalUnpinnedMemtableSize() {
        return totalUnpinnedMemtableSize;
    }

    public long getTotalPinnedMemtableSize() {
        return totalPinnedMemtableSize;
    }

    public long getTotalImmutableMemtableSize() {
        return totalImmutableMemtableSize;
    }

    public long getNumImmutableMemtables() {
        return numImmutableMemtables;
    }

    public long getNumDeletesImmutableMemtables() {
        return numDeletesImmutableMemtables;
    }

    public long getNumDeletesActiveMemtable() {
        return numDeletesActiveMemtable;
    }

    public long getNumEntriesImmutableMemtables() {
        return numEntriesImmutableMemtables;
    }

    public long getNumEntriesActiveMemtable() {
        return numEntriesActiveMemtable;
    }

    @Override
    public String toString() {
        // Prints raw numbers in field declaration order, with no unit conversion of the byte
        // sizes.
        return "NativeMemtableStatistics{" +
                "numImmutableMemtables=" + numImmutableMemtables +
                ", totalMemtableSize=" + totalMemtableSize +
                ", totalUnpinnedMemtableSize=" + totalUnpinnedMemtableSize +
                ", totalPinnedMemtableSize=" + totalPinnedMemtableSize +
                ", totalActiveMemtableSize=" + totalActiveMemtableSize +
                ", totalImmutableMemtableSize=" + totalImmutableMemtableSize +
                ", numDeletesImmutableMemtables=" + numDeletesImmutableMemtables +
                ", numDeletesActiveMemtable=" + numDeletesActiveMemtable +
                ", numEntriesImmutableMemtables=" + numEntriesImmutableMemtables +
                ", numEntriesActiveMemtable=" + numEntriesActiveMemtable +
                ", compactionStallCount=" + compactionStallCount +
                ", slowdownCount=" + slowdownCount +
                '}';
    }
    /**
     * Reads from the buffer's current position and advances it by 80 bytes. Each getLong uses the
     * buffer's byte order, so that order must match the writer's. For example, from position 0,
     * bytes 0..7 become numImmutableMemtables and bytes 72..79 become numEntriesActiveMemtable. It
     * returns the Builder rather than an instance so the caller can add the two counters the
     * struct lacks.
     */
    static Builder parseSummaryMetrics(final ByteBuffer theNativeStruct) {
        // This check runs only when assertions are enabled. Without it, a short buffer makes
        // getLong throw BufferUnderflowException partway through the chain, after some values were
        // already consumed.
        assert theNativeStruct.remaining() >= NativeMemtableStatistics.NATIVE_SIZE;

        // Note: the read order needs to match the native structure layout
        return new Builder().setNumImmutableMemtables(theNativeStruct.getLong())
                .setTotalMemtableSize(theNativeStruct.getLong())
                .setTotalUnpinnedMemtableSize(theNativeStruct.getLong())
                .setTotalPinnedMemtableSize(theNativeStruct.getLong())
                .setTotalActiveMemtableSize(theNativeStruct.getLong())
                .setTotalImmutableMemtableSize(theNativeStruct.getLong())
                .setNumDeletesImmutableMemtables(theNativeStruct.getLong())
                .setNumDeletesActiveMemtable(theNativeStruct.getLong())
                .setNumEntriesImmutableMemtables(theNativeStruct.getLong())
                .setNumEntriesActiveMemtable(theNativeStruct.getLong());
    }

    /**
     * Has no synchronization, so one instance should not be shared across threads while being
     * filled. Any setter left uncalled leaves its value at 0. Each call to build() produces a new
     * independent snapshot of the current values.
     */
    public static class Builder {
        private long numImmutableMemtables;
        private long totalMemtableSize;
        private long totalUnpinnedMemtableSize;
        private long totalPinnedMemtableSize;
        private long totalActiveMemtableSize;
        private long totalImmutableMemtableSize;
        private long numDeletesImmutableMemtables;
        private long numDeletesActiveMemtable;
        private long numEntriesImmutableMemtables;
        private long numEntriesActiveMemtable;
        private long compactionStallCount;
        private long slowdownCount;

        /**
         * Each setter overwrites without checks, so negative values are accepted and the last call
         * wins. Returning this is what allows the chained calls in parseSummaryMetrics.
         */
        public Builder setNumImmutableMemtables(final long theNumImmutableMemtables) {
            numImmutableMemtables = theNumImmutableMemtables;
            return this;
        }

        public Builder setTotalMemtableSize(final long theTotalMemtableSize) {
            totalMemtableSize = theTotalMemtableSize;
            return this;
        }

        public Builder setTotalUnpinnedMemtableSize(final long theTotalUnpinnedMemtableSize) {
            totalUnpinnedMemtableSize = theTotalUnpinnedMemtableSize;
            return this;
        }

        public Builder setTotalPinnedMemtableSize(final long theTotalPinnedMemtableSize) {
            totalPinnedMemtableSize = theTotalPinnedMemtableSize;
            return this;
        }

        public Builder setTotalActiveMemtableSize(final long theTotalActiveMemtableSize) {
            totalActiveMemtableSize = theTotalActiveMemtableSize;
            return this;
        }

        public Builder setTotalImmutableMemtableSize(final long theTotalImmutableMemtableSize) {
            totalImmutableMemtableSize = theTotalImmutableMemtableSize;
            return this;
        }

        public Builder setNumDeletesImmutableMemtables(final long theNumDeletesImmutableMemtables) {
            numDeletesImmutableMemtables = theNumDeletesImmutableMemtables;
            return this;
        }

        public Builder setNumDeletesActiveMemtable(final long theNumDeletesActiveMemtable) {
            numDeletesActiveMemtable = theNumDeletesActiveMemtable;
            return this;
        }

        public Builder setNumEntriesImmutableMemtables(final long theNumEntriesImmutableMemtables) {
            numEntriesImmutableMemtables = theNumEntriesImmutableMemtables;
            return this;
        }

        public Builder setNumEntriesActiveMemtable(final long theNumEntriesActiveMemtable) {
            numEntriesActiveMemtable = theNumEntriesActiveMemtable;
            return this;
        }

        public Builder setCompactionStallCount(final long theCompactionStallCount) {
            compactionStallCount = theCompactionStallCount;
            return this;
        }

        public Builder setSlowdownCount(final long theSlowdownCount) {
            slowdownCount = theSlowdownCount;
            return this;
        }

        public NativeMemtableStatistics build() {
            // The argument order must match the constructor's parameter list exactly, since the
            // compiler cannot catch a swap between long arguments.
            return new NativeMemtableStatistics(numImmutableMemtables,
                    totalMemtableSize,
                    totalUnpinnedMemtableSize,
                    totalPinnedMemtableSize,
                    totalActiveMemtableSize,
                    totalImmutableMemtableSize,
                    numDeletesImmutableMemtables,
                    numDeletesActiveMemtable,
                    numEntriesImmutableMemtables,
                    numEntriesActiveMemtable,
                    compactionStallCount,
                    slowdownCount);
        }
    }
}
