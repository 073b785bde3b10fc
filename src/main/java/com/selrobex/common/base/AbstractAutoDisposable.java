/*
 * Implements lock-free reference counting on an AtomicInteger. The count starts at 0 and each
 * acquire adds one. The release that drops the count from 1 sets it to -1 and calls dispose().
 */
package com.selrobex.common.base;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the {@link AutoDisposable} implementations: counts the references and calls {@link #dispose()} when the
 * last one is released. Subclasses decide what closing does.
 */
public abstract class AbstractAutoDisposable implements AutoDisposable {

    /** the number of references; -1 once disposed */
    private final AtomicInteger mRefCount = new AtomicInteger(0);

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AutoDisposable> T acquire() {
        if (tryAcquire() == null) {
            throw new IllegalStateException("Cannot acquire a disposed object: " + this);
        }
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AutoDisposable> T tryAcquire() {
        // Retries the compare-and-set while other threads change the count; once the count is -1,
        // no reference can be taken again.
        while (true) {
            final int aCount = mRefCount.get();
            if (aCount < 0) {
                return null;
            }
            if (mRefCount.compareAndSet(aCount, aCount + 1)) {
                return (T) this;
            }
        }
    }

    @Override
    public void release() {
        while (true) {
            final int aCount = mRefCount.get();
            if (aCount <= 0) {
                throw new IllegalStateException("Released more times than acquired: " + this);
            }
            // Only the thread whose update reaches -1 calls dispose, so dispose runs once;
            // releasing at 0 or after disposal throws.
            final int aNewCount = aCount == 1 ? -1 : aCount - 1;
            if (mRefCount.compareAndSet(aCount, aNewCount)) {
                if (aNewCount < 0) {
                    dispose();
                }
                return;
            }
        }
    }

    @Override
    public int getRefCount() {
        // The -1 disposed marker is reported as 0.
        return Math.max(0, mRefCount.get());
    }
}
