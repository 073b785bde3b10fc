/*
 * Parses the kernel-wide statistics struct, which holds only block-cache figures, and keeps them
 * for reading.
 */
package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;

/**
 * Statistics of the whole storage kernel: the usage of its block caches.
 */
public final class NativeKernelStatistics {

    /**
     * The size of the native struct: the block cache figures (a total block, then one block per
     * sub-cache).
     */
    public static final int NATIVE_SIZE = NativeBlockCacheStatistics.NATIVE_SIZE;

    private final NativeBlockCacheStatistics mBlockCacheStats;

    private NativeKernelStatistics(final NativeBlockCacheStatistics theBlockCacheStats) {
        mBlockCacheStats = theBlockCacheStats;
    }

    /**
     * Reads the struct the native side wrote into the buffer, in the buffer's byte order.
     */
    public static NativeKernelStatistics parseStruct(final ByteBuffer theNativeStruct) {
        // All parsing is done by NativeBlockCacheStatistics; the layout comes from there and the
        // byte order from the buffer.
        return new NativeKernelStatistics(NativeBlockCacheStatistics.parseStruct(theNativeStruct));
    }

    public NativeBlockCacheStatistics getBlockCacheStats() {
        return mBlockCacheStats;
    }
}
