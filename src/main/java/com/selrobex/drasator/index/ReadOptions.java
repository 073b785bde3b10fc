package com.selrobex.drasator.index;

import com.drasator.starrocks.index.NativeReaderOptions;

/**
 * Options that dictate how reads from native code should behave
 */
public class ReadOptions {
    /**
     * Whether the native block cache is used for this read.
     */
    public final BackendCache cache;
    /**
     * When true, the iterator reuses one quad, and the next call to next() overwrites the
     * previously returned value. Callers must copy() any value they keep.
     */
    public final boolean reuseReturnValue;

    public ReadOptions(BackendCache cache, boolean reuseRet) {
        this.cache = cache;
        this.reuseReturnValue = reuseRet;
    }

    /**
     * Builds fresh native options on each call; caching is turned on only for
     * BackendCache.Enabled.
     */
    public NativeReaderOptions nativeOptions() {
        return new NativeReaderOptions()
                .setUseCache(cache == BackendCache.Enabled)
                .reuseReturnValue(reuseReturnValue);
    }

    /**
     * Disable the block cache. Don't reuse the quad argument, calling next()
     * will allocate each iteration.
     */
    public static final ReadOptions DISABLE_CACHE_NO_QUAD_REUSE = new ReadOptions(BackendCache.Disabled, false);
    /**
     * Disable the block cache. Reuse the quad argument instead of allocating with each call next().
     * Without copying the quad, calling next will alter the previous return
     * value.
     */
    public static final ReadOptions DISABLE_CACHE_REUSE_QUAD = new ReadOptions(BackendCache.Disabled, true);
    /**
     * Enable the block cache. Reuse the quad argument instead of allocating with each call next().
     * Without copying the quad, calling next will alter the previous return
     * value.
     */
    public static final ReadOptions CACHE_REUSE = new ReadOptions(BackendCache.Enabled, true);
}
