/*
 * Validation pushes each result into collect and polls isFull and isViolationLimitPerShapeExceeded
 * to stop early. It calls resetViolationCounter between shapes and end when done. The defaults
 * turn a plain lambda into a collector without limits. limit wraps any collector with counters,
 * and wrappers can stack, each forwarding reset and end to the one inside.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.icv.shacl.ValidationResult;

import java.util.Collection;

/**
 * Receives the results of a validation. A collector may be full (the validation then stops) and may count the
 * violations of the current shape, to stop the validation of a shape at its limit.
 */
@FunctionalInterface
public interface ViolationsCollector {

    /**
     * Adds the results to the collection
     */
    static ViolationsCollector toCollection(final Collection<ValidationResult> theResults) {
        // Collection.add fits collect as a method reference, and its boolean result is dropped.
        // This collector is never full.
        return theResults::add;
    }

    /**
     * Counts the results and is full after the given number of them; the results are not kept.
     */
    static ViolationsCollector counter(final int theLimit) {
        // The inner collector discards everything, and the per-shape limit of Integer.MAX_VALUE
        // never applies, so only the total counts. With counter(3), isFull is true after three
        // results.
        return limit(theResult -> {}, theLimit, Integer.MAX_VALUE);
    }

    /**
     * Passes at most the given number of results to the collector in total, and at most the given number per
     * shape (counted since the last {@link #resetViolationCounter()}).
     */
    static ViolationsCollector limit(final ViolationsCollector theCollector, final int theLimit, final int theLimitPerShape) {
        return new ViolationsCollector() {
            // Both counts are long, so counting cannot overflow before an int limit is reached.
            private long mCount = 0;

            private long mShapeCount = 0;

            @Override
            public void collect(final ValidationResult theResult) {
                // Extra results are dropped silently, and the check comes before counting, so
                // neither count passes its limit. With limit(c, 10, 2), a shape's third result is
                // dropped. After a reset the next shape gets two more, until ten in total.
                if (isFull() || isViolationLimitPerShapeExceeded()) {
                    return;
                }
                mCount++;
                mShapeCount++;
                theCollector.collect(theResult);
            }

            @Override
            public boolean isFull() {
                // Also full when the inner collector is full, so stacked limits combine.
                return mCount >= theLimit || theCollector.isFull();
            }

            @Override
            public boolean isViolationLimitPerShapeExceeded() {
                return mShapeCount >= theLimitPerShape;
            }

            @Override
            public void resetViolationCounter() {
                mShapeCount = 0;
                theCollector.resetViolationCounter();
            }

            @Override
            public long getViolationCounter() {
                // Returns this wrapper's per-shape count, not the inner collector's count.
                return mShapeCount;
            }

            @Override
            public void end() {
                theCollector.end();
            }
        };
    }

    /**
     * Receives one result
     */
    void collect(final ValidationResult theResult);

    /**
     * Whether no more results are wanted
     */
    default boolean isFull() {
        return false;
    }

    /**
     * Whether the current shape reached its limit of violations
     */
    default boolean isViolationLimitPerShapeExceeded() {
        return false;
    }

    /**
     * Starts counting the violations of a new shape
     */
    default void resetViolationCounter() {
    }

    /**
     * The number of violations of the current shape
     */
    default long getViolationCounter() {
        return 0;
    }

    /**
     * Called when the validation is over
     */
    default void end() {
    }
}
