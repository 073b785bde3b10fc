/*
 * Holds one immutable snapshot of compaction stall counters that come from native code: a summed
 * per-level metrics object and eight long counts of slowdowns and stops. Values enter only through
 * the nested Builder, whose setters each store one field and return the builder so calls can be
 * chained. build hands every builder field to the private constructor, and the getters return the
 * stored values unchanged. Fields the builder never set keep their Java defaults, so sumMetrics is
 * null and each counter is 0.
 */
package com.drasator.starrocks.metrics;

/**
 * Compaction statistics info from native
 */
public class NativeCompactionMetrics {

    public static final int BASE_NATIVE_SIZE = 200;
    private final NativeLevelCompactionMetrics sumMetrics;
    private final long totalSlowdowns;
    private final long totalStops;
    private final long slowdownsPendingCompaction;
    private final long stopsPendingCompaction;
    private final long l0Slowdowns;
    private final long l0Stops;
    private final long l0SlowdownsWithCompaction;
    private final long l0StopsWithCompaction;

    /**
     * The parameters take stopsPendingCompaction before slowdownsPendingCompaction, which is the
     * reverse of the field order, and build passes them in this same order. Both are long, so
     * swapping them in either list would still compile and would silently exchange the two values.
     */
    private NativeCompactionMetrics(NativeLevelCompactionMetrics theSumMetrics, long theTotalSlowdowns,
            long theTotalStops, long theStopsPendingCompaction, long theSlowdownsPendingCompaction, long theL0Slowdowns,
            long theL0Stops, long theL0SlowdownsWithCompaction, long theL0StopsWithCompaction) {
        sumMetrics = theSumMetrics;
        totalSlowdowns = theTotalSlowdowns;
        totalStops = theTotalStops;
        stopsPendingCompaction = theStopsPendingCompaction;
        slowdownsPendingCompaction = theSlowdownsPendingCompaction;
        l0Slowdowns = theL0Slowdowns;
        l0Stops = theL0Stops;
        l0SlowdownsWithCompaction = theL0SlowdownsWithCompaction;
        l0StopsWithCompaction = theL0StopsWithCompaction;
    }

    /**
     * @return metrics summed across all levels
     */
    public NativeLevelCompactionMetrics totalMetrics() {
        return sumMetrics;
    }

    public long getTotalSlowdowns() {
        return totalSlowdowns;
    }

    public long getTotalStops() {
        return totalStops;
    }

    public long getStopsPendingCompaction() {
        return stopsPendingCompaction;
    }

    public long getSlowdownsPendingCompaction() {
        return slowdownsPendingCompaction;
    }

    public long getL0Slowdowns() {
        return l0Slowdowns;
    }

    public long getL0Stops() {
        return l0Stops;
    }

    public long getL0SlowdownsWithCompaction() {
        return l0SlowdownsWithCompaction;
    }

    public long getL0StopsWithCompaction() {
        return l0StopsWithCompaction;
    }

    /**
     * Returns only the fixed column-header row, ending in a newline. No field of this object is
     * read, so every instance returns the same text.
     */
    public String generateFullTable() {
        StringBuilder sb = new StringBuilder(
                "level files/comp  compCnt      keysI      keysD       read       rAtL    written   wToNextL movedToNextL    rTput      wTput       size score  wAmp totCompTime avgCompTime\n");
        return sb.toString();
    }

    /**
     * Mutable accumulator: each setter overwrites its field, so a repeated call keeps the last
     * value. build may run many times, and each call yields a new instance with the values current
     * at that moment.
     */
    public static class Builder {
        private NativeLevelCompactionMetrics sumMetrics;
        private long totalSlowdowns;
        private long totalStops;
        private long stopsPendingCompaction;
        private long slowdownsPendingCompaction;
        private long l0Slowdowns;
        private long l0Stops;
        private long l0SlowdownsWithCompaction;
        private long l0StopsWithCompaction;

        public Builder setSumMetrics(NativeLevelCompactionMetrics theSumMetrics) {
            sumMetrics = theSumMetrics;
            return this;
        }

        public Builder setTotalSlowdowns(long theTotalSlowdowns) {
            totalSlowdowns = theTotalSlowdowns;
            return this;
        }

        public Builder setTotalStops(long theTotalStops) {
            totalStops = theTotalStops;
            return this;
        }

        public Builder setStopsPendingCompaction(long theStopsPendingCompaction) {
            stopsPendingCompaction = theStopsPendingCompaction;
            return this;
        }

        public Builder setSlowdownsPendingCompaction(long theSlowdownsPendingCompaction) {
            slowdownsPendingCompaction = theSlowdownsPendingCompaction;
            return this;
        }

        public Builder setL0Slowdowns(long theL0Slowdowns) {
            l0Slowdowns = theL0Slowdowns;
            return this;
        }

        public Builder setL0Stops(long theL0Stops) {
            l0Stops = theL0Stops;
            return this;
        }

        public Builder setL0SlowdownsWithCompaction(long theL0SlowdownsWithCompaction) {
            l0SlowdownsWithCompaction = theL0SlowdownsWithCompaction;
            return this;
        }

        public Builder setL0StopsWithCompaction(long theL0StopsWithCompaction) {
            l0StopsWithCompaction = theL0StopsWithCompaction;
            return this;
        }

        /**
         * Nothing rejects a partly filled builder: an unset counter arrives as 0 and an unset
         * sumMetrics as null.
         */
        public NativeCompactionMetrics build() {
            return new NativeCompactionMetrics(sumMetrics, totalSlowdowns, totalStops, stopsPendingCompaction,
                    slowdownsPendingCompaction, l0Slowdowns, l0Stops, l0SlowdownsWithCompaction, l0StopsWithCompaction);
        }
    }
}
