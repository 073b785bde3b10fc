/*
 * Forwards every CancellationPoint method unchanged to the wrapped point, so a subclass overrides
 * only the calls it wants to alter and reaches the wrapped point through getDelegate.
 */
package com.selrobex.common.cancellation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link CancellationPoint} that passes every call to another one.
 */
public class DelegatingCancellationPoint implements CancellationPoint {

    private final CancellationPoint mDelegate;

    public DelegatingCancellationPoint(final CancellationPoint theDelegate) {
        mDelegate = theDelegate;
    }

    protected CancellationPoint getDelegate() {
        return mDelegate;
    }

    @Override
    public String getProcessDescription() {
        return mDelegate.getProcessDescription();
    }

    @Override
    public void cancel() {
        mDelegate.cancel();
    }

    @Override
    public void cancel(final String theCause) {
        mDelegate.cancel(theCause);
    }

    @Override
    public String getCancellationMessage() {
        return mDelegate.getCancellationMessage();
    }

    @Override
    public void check() {
        mDelegate.check();
    }

    @Override
    public boolean isCancelled() {
        return mDelegate.isCancelled();
    }

    @Override
    public void wait(final long theTimeout, final TimeUnit theUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // Timeout, interruption and execution failures of the delegate propagate unchanged.
        mDelegate.wait(theTimeout, theUnit);
    }

    @Override
    public void close() {
        // Closing the wrapper closes the delegate as well.
        mDelegate.close();
    }
}
