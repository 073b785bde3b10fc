/*
 * Contract polled by long-running work to learn whether it should stop, with a no-op constant for
 * work that cannot be cancelled. Implementations supply check and isCancelled, and the default
 * methods build on them. throwIfCancelled raises a caller-chosen exception carrying the
 * cancellation message, and check(Consumer) lets the caller react before the exception propagates.
 */
package com.selrobex.common.cancellation;

import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * A check, made regularly by a long running process, of whether the process was cancelled.
 */
public interface CancelCheck {

    /**
     * A check that is never cancelled.
     */
    CancelCheck DUMMY = new CancelCheck() {
        // Never throws, so work run with DUMMY always runs to its end.
        @Override
        public void check() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public String toString() {
            return "CancelCheck.DUMMY";
        }
    };

    /**
     * Throws an exception (usually a {@link CancellationException}) if the process was cancelled.
     */
    void check();

    /**
     * Returns whether the process was cancelled.
     */
    boolean isCancelled();

    /**
     * Returns why the process was cancelled, or {@code null} if it was not cancelled or the reason is not known.
     */
    @Nullable
    default String getCancellationMessage() {
        return null;
    }

    /**
     * Throws the exception the function makes from the {@link #getCancellationMessage() cancellation message} if the
     * process was cancelled.
     */
    default <E extends Exception> void throwIfCancelled(final java.util.function.Function<String, E> theExceptionFactory) throws E {
        if (isCancelled()) {
            // The factory receives getCancellationMessage, which may be null, as it always is with
            // the default implementation.
            throw theExceptionFactory.apply(getCancellationMessage());
        }
    }

    /**
     * Does the {@link #check()}; if the process was cancelled the exception is first passed to the given handler (e.g.
     * to stop the work), and then thrown.
     */
    default void check(final Consumer<? super RuntimeException> theOnCancel) {
        try {
            check();
        }
        catch (RuntimeException e) {
            theOnCancel.accept(e);
            throw e;
        }
    }
}
