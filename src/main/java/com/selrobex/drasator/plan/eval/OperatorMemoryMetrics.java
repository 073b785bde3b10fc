package com.selrobex.drasator.plan.eval;

/**
 * Metrics describing overall memory usage for the operator
 *
 */
public interface OperatorMemoryMetrics {

    /**
     * All-zero metrics, used as the neutral starting value for merging.
     */
    static OperatorMemoryMetrics EMPTY = new OperatorMemoryMetrics() {
        @Override
        public long getAcquiredBytes() {
            return 0;
        }

        @Override
        public long getMaxUsedBytes() {
            return 0;
        }

        @Override
        public long getSpilledBytes() {
            return 0;
        }

        @Override
        public int getSpillCount() {
            return 0;
        }

        @Override
        public long getBytesInUse() {
            return 0;
        }

        @Override
        public OperatorMemoryMetrics merge(OperatorMemoryMetrics metrics) {
            return metrics;
        }
    };

    /**
     * @return Total amount of memory acquired in bytes
     */
    long getAcquiredBytes();

    /**
     * @return Max amount of memory used in bytes
     */
    long getMaxUsedBytes();

    /**
     * @return Total amount of data spilled in bytes
     */
    long getSpilledBytes();

    /**
     * @return Total number of spill operations for this operator
     */
    int getSpillCount();

    /**
     * @return Amount of memory currently used
     */
    long getBytesInUse();

    /**
     * Merge two metrics together
     *
     * @param metrics metrics to merge with
     * @return metrics with values being a result of a merge
     */
    OperatorMemoryMetrics merge(final OperatorMemoryMetrics metrics);
}
