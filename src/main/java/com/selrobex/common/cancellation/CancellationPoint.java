package com.selrobex.common.cancellation;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A cancellation point is intended to be the place within a method call that is closest to when a result is being
 * returned (e.g., running a query).
 */
public interface CancellationPoint extends AutoCloseable, CancelCheck, Cancellable {

    /**
     * Returns the process description
     * @return the process description
     */
    String getProcessDescription();

    /**
     * Cancels this point
     */
    void cancel();

    /**
     * Returns the cancellation reason
     * @return the cancellation reason
     */
    @Nullable
    @Override
    String getCancellationMessage();

    /**
     * Waits for this point to complete, either by finishing or by timing out
     *
     * @throws InterruptedException errors
     * @throws ExecutionException errors
     * @throws TimeoutException errors
     */
    void wait(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Closes this cancellation point to indicate that this point should not be cancelled. By closing it
     * indicates that there will be no more work done with respect to this point.
     */
    @Override
    void close();

    /**
     * <p>Returns a new, "uncloseable" cancellation point, meaning that a call to {@link #close} has no effect.</p>
     *
     * @return an uncloseable cancellation point
     */
    static CancellationPoint uncloseable(final CancellationPoint theDelegate) {
        // Only close is overridden, and it never reaches theDelegate through this wrapper.
        return new DelegatingCancellationPoint(theDelegate) {
            @Override
            public void close() {
                // do nothing
            }
        };
    }

    /**
     * <p>Returns a {@code CancellationPoint} which delegates its {@link #check()} method to the given
     * {@code CancelCheck}.</p>
     *
     * @param description the description of the {@code CancellationPoint} to return
     * @param check the {@code CancelCheck}
     *
     * @return a {@code CancellationPoint} whose {@code check()} method calls the given {@code CancelCheck}'s
     * {@link CancelCheck#check()}.
     */
    static CancellationPoint forCancelCheck(final String description, final CancelCheck check) {

        // Fails at creation with a NullPointerException, not on the first check.
        Preconditions.checkNotNull(check);

        return new CancellationPoint() {

            // Marks a cancel without a cause. Passing an equal string to cancel(String) gives the
            // same message, with no cause suffix.
            private static final String UNKNOWN_CAUSE = "";

            private final AtomicReference<String> mCause = new AtomicReference<>(null);

            @Override public void check() {
                // The delegate is checked first, so its exception takes precedence over this
                // point's own cancellation.
                check.check();

                String cause = mCause.get();

                if(cause != null) {
                    throw new CancellationException(description + " got cancelled" + (cause.equals(UNKNOWN_CAUSE) ? "" : ": " + cause));
                }
            }

            @Override
            public boolean isCancelled() {
                // Cancelled if either the delegate or this point was cancelled.
                return check.isCancelled() || mCause.get() != null;
            }

            @Override
            public String getProcessDescription() {
                return description;
            }

            @Override
            public void cancel() {
                cancel(UNKNOWN_CAUSE);
            }

            @Override
            public void cancel(String theCause) {
                // Compare-and-set keeps the first cause, and later cancels are ignored.
                mCause.compareAndSet(null, theCause);
            }

            @Override
            public String getCancellationMessage() {
                // Prefers the delegate's message when the delegate is cancelled. Returns null when
                // neither is cancelled.
                return check.isCancelled()
                       ? check.getCancellationMessage()
                       : mCause.get();
            }

            @Override
            public void wait(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                // If CancellationManager waits on such a point, waitAll(boolean) logs this and
                // treats the point as done, while waitAll(List, String, int) rethrows it.
                throw new UnsupportedOperationException();
            }

            // Nothing is registered by this point, so there is nothing to release.
            @Override public void close() {
                // do nothing
            }
        };
    }
}
