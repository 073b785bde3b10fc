/*
 * Adds lazy creation to the single-threaded native object. The address starts at 0,
 * nativeAddress() calls init() whenever it is 0, and the inherited dispose resets it to 0, so the
 * next use creates a fresh native object.
 */
package com.drasator.starrocks;

import java.io.IOException;

/**
 * A native object created lazily: it starts without a native counterpart, {@link #init()} creates
 * one (from the values kept on the Java side), and after {@link #dispose()} the next use creates a
 * new one, so the same Java object can be handed to several native calls in turn.
 */
public abstract class ResettableNativeObject extends ThreadUnsafeNativeObject {

    protected ResettableNativeObject() {
        // Starting at 0 keeps the parent from registering a creation before init runs.
        super(0);
    }

    /**
     * Creates the native object and stores its address in {@link #nativeAddress}.
     */
    protected abstract void init();

    /**
     * The address of the native object, created first if there is none.
     */
    @Override
    public long nativeAddress() {
        // init must leave a nonzero address, or every call creates another native object.
        if (!isValid()) {
            init();
        }
        return nativeAddress;
    }

    /**
     * Same as {@link #dispose()}, so that the options can be used in try-with-resources; it declares the
     * {@link IOException} of a closeable, which disposing never throws.
     */
    public void close() throws IOException {
        dispose();
    }
}
