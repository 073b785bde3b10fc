/*
 * Collects memory metrics for one query. Each operator gets its own OpMemoryTracker from
 * createMemoryTracker, which counts that operator's usage in plain fields and also updates
 * query-wide current usage held in an AtomicLong shared by all trackers. That shared usage is
 * checked against the query limit on every acquisition. A breach either makes the tracker decline
 * the memory or throws, depending on the configured strategy. When an operator reports its final
 * OperatorMemoryMetrics through accept, its spilled and acquired bytes are added to the query
 * totals. Messages go to the supplied log consumer together with a level.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Memory;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.tape.SpillingDisabledException;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.db.DatabaseOptions;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Metrics holder for the query execution
 *
 */
public class QueryMetrics implements Consumer<OperatorMemoryMetrics> {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryMetrics.class);
    /** Used to keep track of memory usage of all operators within the query. */
    private final AtomicLong mSpilledBytes = new AtomicLong();
    private final AtomicLong mAcquiredBytes = new AtomicLong();
    /**
     * Current bytes held by all operators of the query. onAcquiringMemory raises it and
     * onMemoryReleased lowers it, unlike the two totals above, which grow only through accept.
     */
    private final AtomicLong mUsingBytes = new AtomicLong();
    /**
     * Long.MAX_VALUE is reported as no limit set when the spilling message is built.
     */
    private final long mQueryMemoryLimit;
    private final QueryMemoryExceedsStrategy mQueryMemoryExceedsStrategy;
    /**
     * Shared by all trackers, so the early-spill message is logged at most once per query.
     */
    private final AtomicBoolean mSpillingStarted = new AtomicBoolean(false);
    private final BiConsumer<String, Level> mLogConsumer;

    QueryMetrics(long theQueryMemoryLimit,
                 QueryMemoryExceedsStrategy theQueryMemoryExceedsStrategy,
                 BiConsumer<String, Level> theLogConsumer) {
        mQueryMemoryLimit = theQueryMemoryLimit;
        mQueryMemoryExceedsStrategy = theQueryMemoryExceedsStrategy;
        mLogConsumer = theLogConsumer;
    }

    /**
     * @return Total amount of data spilled for all query operators
     */
    public long getSpilledBytes() {
        return mSpilledBytes.get();
    }

    /**
     * @return Total amount of memory acquired by all query operators
     */
    public long getAcquiredBytes() {
        return mAcquiredBytes.get();
    }

    private void updateSpilledBytes(long delta) {
        mSpilledBytes.addAndGet(delta);
    }

    private void updateAcquiredBytes(long delta) {
        mAcquiredBytes.addAndGet(delta);
    }

    /**
     * Creates a memory metrics tracker for the given operator
     *
     * @param op the operator
     * @return memory metrics tracker
     */
    MemoryMetricCollector createMemoryTracker(Object op) {
        LOGGER.trace("Creating a memory tracker for {}", op);
        return new OpMemoryTracker();
    }

    @Override
    public void accept(final OperatorMemoryMetrics metrics) {
        // Only totals are added here; peak usage and spill counts stay per operator. The assertion
        // expects the operator to have released everything it acquired before reporting.
        updateSpilledBytes(metrics.getSpilledBytes());
        updateAcquiredBytes(metrics.getAcquiredBytes());
        assert metrics.getBytesInUse() == 0 : Memory.readable(metrics.getBytesInUse()) + " not released";
    }

    /**
     * Its fields are plain, not atomic, and hold one operator's own counts; only mUsingBytes and
     * mSpillingStarted are shared with other trackers.
     */
    private final class OpMemoryTracker implements OperatorMemoryMetrics, MemoryMetricCollector {

        private long mOpSpilledMemory = 0;
        private int mOpSpillCount = 0;
        private long mOpAcquiredMemory = 0;
        private long mOpUsingBytes = 0;
        private long mOpMaxUsingBytes = 0;
        /**
         * Set once a request from this operator pushes the query past its limit. After that, its
         * spills are expected and are no longer logged as early.
         */
        private boolean mReachedMemoryLimit = false;

        OpMemoryTracker() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSpilling(long theBytes) {
            mOpSpilledMemory += theBytes;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStart(OperationType theOperationType) {
            if (theOperationType == OperationType.SPILLING && !mReachedMemoryLimit) {
                // compareAndSet lets only the first tracker that starts spilling write the
                // message, even when several start at once.
                if (mSpillingStarted.compareAndSet(false, true)) {
                    final String message;
                    if (mQueryMemoryLimit == Long.MAX_VALUE) {
                        message = String.format("The query has started spilling while current usage is %s and memory limit is not set", Memory.readable(mUsingBytes.get()));
                    }
                    else {
                        message = String.format("The query has started spilling before reaching its memory limit of %s, current usage is %s", Memory.readable(mQueryMemoryLimit), Memory.readable(mUsingBytes.get()));
                    }
                    mLogConsumer.accept(message, Level.INFO);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDone(OperationType theOperationType) {
            if (theOperationType == OperationType.SPILLING) {
                ++mOpSpillCount;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onAcquiringMemory(long theBytes) {
            // Usage is raised before the limit check, and a failed check undoes both counts
            // through onMemoryReleased. Example: with a limit of 100, 90 in use and a request of
            // 20, the query total becomes 110, is rolled back to 90, and the request is then
            // declined or throws.
            mOpUsingBytes += theBytes;

            if (mUsingBytes.addAndGet(theBytes) > mQueryMemoryLimit) {
                mReachedMemoryLimit = true;
                onMemoryReleased(theBytes);

                mLogConsumer.accept(
                        String.format("The query has reached its memory limit of %s, the value of %s is %s",
                                Memory.readable(mQueryMemoryLimit), DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY.getName(), mQueryMemoryExceedsStrategy),
                        Level.WARN
                );
                // Returning false declines the memory instead of failing the query; every other
                // strategy throws.
                if (mQueryMemoryExceedsStrategy == QueryMemoryExceedsStrategy.SPILL_TO_DISK) {
                    return false;
                }
                else {
                    throw new SpillingDisabledException(
                            "Query has reached its configured memory limit of " +
                                    Memory.readable(mQueryMemoryLimit) + ". Current usage is at " +
                                    Memory.readable(mUsingBytes.get()) + ", cannot allocate another " + Memory.readable(theBytes)
                    );
                }
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onMemoryAcquired(long theBytes) {
            mOpAcquiredMemory += theBytes;
            // The peak uses mOpUsingBytes as already raised by onAcquiringMemory, so that call
            // must come first for the same bytes.
            mOpMaxUsingBytes = Math.max(mOpMaxUsingBytes, mOpUsingBytes);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onMemoryReleased(long theBytes) {
            // Lowers both the query-wide usage and this operator's usage; it is also how a
            // declined acquisition is rolled back.
            mUsingBytes.addAndGet(-theBytes);
            mOpUsingBytes -= theBytes;
        }

        @Override
        public long getAcquiredBytes() {
            return mOpAcquiredMemory;
        }

        @Override
        public long getMaxUsedBytes() {
            return mOpMaxUsingBytes;
        }

        @Override
        public long getSpilledBytes() {
            return mOpSpilledMemory;
        }

        @Override
        public int getSpillCount() {
            return mOpSpillCount;
        }

        @Override
        public OperatorMemoryMetrics getMemoryMetrics() {
            // The tracker is its own metrics object, so values read from it are live and change
            // with later calls.
            return this;
        }

        @Override
        public long getBytesInUse() {
            return mOpUsingBytes;
        }

        @Override
        public OperatorMemoryMetrics merge(final OperatorMemoryMetrics metrics) {
            // The result is a new tracker of the same query. It sums acquired bytes, spilled bytes
            // and spill counts, keeps the larger peak, and starts with zero bytes in use, so it
            // passes the assertion in accept.
            final OpMemoryTracker newMetrics = new OpMemoryTracker();
            newMetrics.mOpAcquiredMemory = mOpAcquiredMemory + metrics.getAcquiredBytes();
            newMetrics.mOpMaxUsingBytes = Math.max(mOpMaxUsingBytes, metrics.getMaxUsedBytes());
            newMetrics.mOpSpilledMemory = mOpSpilledMemory + metrics.getSpilledBytes();
            newMetrics.mOpSpillCount = mOpSpillCount + metrics.getSpillCount();
            return newMetrics;
        }
    }


}
