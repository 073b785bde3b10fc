package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.ResettableNativeObject;

/**
 * Options that can be used to configure the StarRocks index readers/scanners.
 */
public final class NativeReaderOptions extends ResettableNativeObject implements AutoCloseable {

    private static final int DEFAULT_BUFFER_SIZE = 4096;
    private boolean useCache;
    private boolean useChecksums;
    private int mJNIBufferSize;

    private long readAheadSize;

    /**
     * whether readers may reuse the object returned by next()
     */
    private boolean mutableNextResult = false;

    /**
     * Only the Java fields are set here. The native object is created by init(), which every
     * setter calls on demand.
     */
    public NativeReaderOptions() {
        useCache = true;
        useChecksums = true;
        mJNIBufferSize = DEFAULT_BUFFER_SIZE;
        // -1 means init() passes no read-ahead size to the native options.
        readAheadSize = -1;
        mutableNextResult = false;
    }

    @Override
    protected void init() {
        // Copies the current Java-side values into the new native object, so values chosen before
        // it existed are kept.
        nativeAddress = createOptions();
        setUseCacheInternal(nativeAddress, useCache);
        setUseChecksumsInternal(nativeAddress, useChecksums);
        if (readAheadSize > 0) {
            setReadAheadSizeInternal(nativeAddress, readAheadSize);
        }
        Disposables.markCreated(this);
    }

    /**
     * @return true if using cache; false otherwise.
     */
    public boolean usesCache() {
        return useCache;
    }

    /**
     * Get the JNI buffer size used in prefetching readers.
     *
     * @return the JNI buffer size
     */
    public int getJNIBufferSize() {
        return mJNIBufferSize;
    }

    /**
     * Set the JNI buffer size used in prefetching readers. Readers round the
     * input {@code byteSize} argument up to the next power of two (e.g, 3K is ceiled to 4K etc).
     *
     * @param byteSize
     *         the new capacity in bytes
     * @return the current object
     */
    @SuppressWarnings("UnusedReturnValue")
    public NativeReaderOptions setJNIReadBufferSize(int byteSize) {
        if (!isValid()) {
            init();
        }
        // This value is stored only on the Java side, and readers pick it up through
        // getJNIBufferSize().
        mJNIBufferSize = byteSize;
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public NativeReaderOptions reuseReturnValue(boolean theMutable) {
        mutableNextResult = theMutable;
        return this;
    }

    public boolean reuseReturnValue() {
        return mutableNextResult;
    }

    @SuppressWarnings("UnusedReturnValue")
    public NativeReaderOptions setUseCache(boolean useCache) {
        // The native object must exist before the native setter is called, hence init() first.
        if (!isValid()) {
            init();
        }
        this.useCache = useCache;
        setUseCacheInternal(nativeAddress, useCache);
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public NativeReaderOptions setUseChecksums(boolean theUseChecksums) {
        if (!isValid()) {
            init();
        }
        this.useChecksums = theUseChecksums;
        setUseChecksumsInternal(nativeAddress, theUseChecksums);
        return this;
    }

    private static native long createOptions();

    @Override
    protected native void disposeInternal(long nativeAddress);

    private native void setUseCacheInternal(long nativeAddress, boolean theUseCache);

    private native void setUseChecksumsInternal(long nativeAddress, boolean theUseChecksums);

    private native void setReadAheadSizeInternal(long nativeAddress, long theReadAheadSize);

}
