/*
 * Ties a fixed native address to a dispose that runs once. The address is set and registered with
 * Disposables at construction. The first dispose to flip the atomic flag records the release and
 * calls disposeInternal; later calls, from any thread, do nothing.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Java object owning a native one whose address never changes. It may be shared between threads:
 * {@link #dispose()} releases the native object exactly once, whichever thread calls it first.
 */
public abstract class ThreadSafeNativeObject implements NativeAddressable, Disposable {

    /**
     * Address of the native object; valid until this object is disposed.
     */
    protected final long nativeAddress;

    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    protected ThreadSafeNativeObject(final long theNativeAddress) {
        nativeAddress = theNativeAddress;
        Disposables.markCreated(this);
    }

    @Override
    public long nativeAddress() {
        // Still returns the address after dispose, so callers check isValid first.
        return nativeAddress;
    }

    @Override
    public boolean isValid() {
        return !mDisposed.get();
    }

    @Override
    public void dispose() {
        if (mDisposed.compareAndSet(false, true)) {
            // The release is recorded before disposeInternal runs, so it counts even if that call
            // throws.
            Disposables.markReleased(this);
            disposeInternal();
        }
    }

    /**
     * Releases the native object; called once, by the first {@link #dispose()}.
     */
    protected abstract void disposeInternal();
}
