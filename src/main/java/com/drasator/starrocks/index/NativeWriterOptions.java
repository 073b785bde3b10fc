/*
 * Holds writer options both in a native options object and in Java fields, so values given before
 * or after the native object exists are kept. Each setter creates the native object on demand
 * through init, stores the value in a field and pushes it to native code. When init creates the
 * native object, it replays each size field not equal to -1 and each flag marked as set. Some
 * getters read the native value once and cache it in the field, while others ask native code on
 * each call. trackUpdateCountInternally lives only on the Java side.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.ResettableNativeObject;

/**
 * Options for index Writters
 */
public class NativeWriterOptions extends ResettableNativeObject implements AutoCloseable {

    // A value of -1 means the option has not been set.
    private long expectedSize = -1;
    /**
     * Each -1 field is skipped by init; once it holds any other value, init sends it to each new
     * native object.
     */
    private long maxTernMemory = -1;
    private long bufferBlockSize = -1;
    private long lineageBlockSize = -1;

    /**
     * statsSet tells whether collectStats holds a value to replay, whether given by the setter or
     * cached by collectsStats.
     */
    private boolean statsSet = false; //initially not set because default is false but this is mutable
    private boolean collectStats = false; //initially set to default, but mutable here, so call setter

    /**
     * walSet plays the same role for useWal.
     */
    private boolean walSet = false;
    private boolean useWal = false;

    // Java only configuration parameter, not passed to the native options.
    private boolean trackUpdateCountInternally = true;

    /**
     * No native object exists yet; the first setter or getter creates it through init.
     */
    public NativeWriterOptions() {}

    /**
     * Wraps an existing handle, as copy does; the Java fields stay unset, so cached getters read
     * the native values.
     */
    private NativeWriterOptions(final long optsHandle) {
        nativeAddress = optsHandle;
    }

    public NativeWriterOptions expectedSize(final long theExpected_size) {
        if (!isValid()) {
            init();
        }

        expectedSize = theExpected_size;
        // The field is set before the native call so a later init can replay it.
        setExpectedSize(nativeAddress, theExpected_size);
        return this;
    }

    public boolean isTrackUpdateCountInternally() {
        return trackUpdateCountInternally;
    }

    public void setTrackUpdateCountInternally(final boolean theTrackUpdateCountInternally) {
        trackUpdateCountInternally = theTrackUpdateCountInternally;
    }

    public NativeWriterOptions maxTernaryBufferMemory(long theMax_tern_buffer_mem) {
        if(!isValid()) {
            init();
        }
        // The field keeps the value as given, before the sign is dropped below; init replays the
        // field as stored.
        maxTernMemory = theMax_tern_buffer_mem;

        // Guard against negative parameter.
        theMax_tern_buffer_mem = Math.abs(theMax_tern_buffer_mem);
        // For example, -512 reaches native code as 512; Long.MIN_VALUE stays negative under
        // Math.abs.
        setTernBufferMem(nativeAddress, theMax_tern_buffer_mem);
        return this;
    }

    public NativeWriterOptions bufferBlockSize(long theBufferBlockSize) {
        if(!isValid()) {
            init();
        }

        // Field and native object both get the absolute value: bufferBlockSize(-4096) stores and
        // sends 4096.
        bufferBlockSize = Math.abs(theBufferBlockSize);
        setBufferBlockSize(nativeAddress, bufferBlockSize);
        return this;
    }

    public NativeWriterOptions lineageBlockSize(long theLineageBlockSize) {
        if(!isValid()) {
            init();
        }

        lineageBlockSize = Math.abs(theLineageBlockSize);
        setLineageBlockSize(nativeAddress, lineageBlockSize);
        return this;
    }

    public NativeWriterOptions collectStats(boolean theCollectStats) {
        if(!isValid()) {
            init();
        }

        collectStats = theCollectStats;
        // statsSet is set even for false, so init replays an explicit false as well as true.
        statsSet = true;
        setCollectStats(nativeAddress, theCollectStats);
        return this;
    }

    public NativeWriterOptions setUseWal(boolean theUseWal) {
        if(!isValid()) {
            init();
        }
        useWal = theUseWal;
        // walSet marks the flag as given, so init replays it even when false.
        walSet = true;
        setUseWal(nativeAddress, theUseWal);

        return this;
    }

    public long getBufferBlockSize() {
        if(!isValid()) {
            init();
        }

        // The native default is cached on first read; the field is then no longer -1, so a later
        // init also replays it.
        if (bufferBlockSize == -1) {
            bufferBlockSize = getBufferBlockSize(nativeAddress);
        }

        return bufferBlockSize;
    }

    public long getLineageBlockSize() {
        if(!isValid()) {
            init();
        }

        if (lineageBlockSize == -1) {
            lineageBlockSize = getLineageBlockSize(nativeAddress);
        }

        return lineageBlockSize;
    }

    public long getExpectedSize() {
        if(!isValid()) {
            init();
        }

        // Not cached: the expectedSize field is not read, and native code is asked on each call.
        return getExpectedSize(nativeAddress);
    }

    public long getAggregateBufferMemory() {
        if(!isValid()) {
            init();
        }

        // Has no Java field, so the value comes from native code each time.
        return getAggBufferMem(nativeAddress);
    }

    public long getTernaryBufferMemory() {
        if(!isValid()) {
            init();
        }

        return getTernBufferMem(nativeAddress);
    }

    public boolean usesWal() {
        if (!isValid()) {
            init();
        }
        // Read from native code on each call; the useWal field is used only for replay in init.
        return getUseWal(nativeAddress);
    }

    public boolean collectsStats() {
        if(!isValid()) {
            init();
        }
        // Caching sets statsSet, so the cached native value is replayed by any later init.
        if(!statsSet) {
            // Cache the native value
            collectStats = getCollectStats(nativeAddress);
            statsSet = true;
        }

        return collectStats;
    }

    @Override
    protected void init() {
        // A fresh native object is created, then every value recorded so far is applied to it.
        nativeAddress = createOptions();

        // Set values if they have already been given
        if(expectedSize != -1) {
            setExpectedSize(nativeAddress, expectedSize);
        }

        if(maxTernMemory != -1) {
            setTernBufferMem(nativeAddress, maxTernMemory);
        }

        if(lineageBlockSize != -1) {
            setLineageBlockSize(nativeAddress, lineageBlockSize);
        }

        if(bufferBlockSize != -1) {
            setBufferBlockSize(nativeAddress, bufferBlockSize);
        }

        if(statsSet) {
            setCollectStats(nativeAddress, collectStats);
        }

        if(walSet) {
            setUseWal(nativeAddress, useWal);
        }

        // Registration with Disposables comes only after all values have been replayed.
        Disposables.markCreated(this);
    }

    /**
     * After disposal this rebuilds the native object with all recorded values; when the object is
     * valid it does nothing.
     */
    public void reopen() {
        if (!isValid()) {
            init();
        }
    }

    public NativeWriterOptions copy() {
        // Like the setters this calls init first when there is no handle. The native copy
        // becomes the new object's handle, and none of this object's Java-side cache goes with it.
        long copy = copy(nativeAddress());
        // The new wrapper also starts with trackUpdateCountInternally at its default of true,
        // whatever this object holds.
        return new NativeWriterOptions(copy);
    }

    /**
     * Static, so it can run before any instance has a handle.
     */
    private static native long createOptions();

    private native long copy(long nativeAddress);

    @Override
    protected native void disposeInternal(final long nativeAddress);

    //setters

    private native void setExpectedSize(long optsHandle, long expectedSize);

    private native void setAggBufferMem(long optsHandle, long bufferMemory);

    private native void setTernBufferMem(long optsHandle, long bufferMemory);

    private native void setBufferBlockSize(long optsHandle, long blockSize);

    private native void setLineageBlockSize(long optsHandle, long blockSize);

    private native void setCollectStats(long optsHandle, boolean collectStats);

    //getters

    private native long getExpectedSize(long optsHandle);

    private native long getAggBufferMem(long optsHandle);

    private native long getTernBufferMem(long optsHandle);

    private native long getBufferBlockSize(long optsHandle);

    private native long getLineageBlockSize(long optsHandle);

    private native boolean getCollectStats(long optsHandle);

    private native void setUseWal(long optsHandle, boolean useWal);

    private native boolean getUseWal(long optsHandle);
}
