/*
 * Keeps a mutable native address, where 0 means none. A nonzero address is registered with
 * Disposables on construction. dispose records the release and frees the native object only while
 * the address is nonzero.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;

/**
 * A Java object owning a native one, used by one thread at a time. {@link #dispose()} releases the
 * native object and clears the address, so a second call does nothing.
 */
public abstract class ThreadUnsafeNativeObject implements NativeAddressable, Disposable {

    /**
     * Address of the native object, 0 once it was released.
     */
    protected long nativeAddress;

    protected ThreadUnsafeNativeObject(final long theNativeAddress) {
        nativeAddress = theNativeAddress;
        // A zero address owns nothing, so it is neither registered here nor released by dispose.
        if (theNativeAddress != 0) {
            Disposables.markCreated(this);
        }
    }

    @Override
    public long nativeAddress() {
        return nativeAddress;
    }

    @Override
    public boolean isValid() {
        return nativeAddress != 0;
    }

    @Override
    public void dispose() {
        if (nativeAddress != 0) {
            final long aAddress = nativeAddress;
            // Cleared before disposeInternal, so a throw there still leaves the object disposed
            // and a retry never frees the address twice.
            nativeAddress = 0;
            Disposables.markReleased(this);
            disposeInternal(aAddress);
        }
    }

    /**
     * Releases the native object at the given address.
     */
    protected abstract void disposeInternal(long theNativeAddress);
}
