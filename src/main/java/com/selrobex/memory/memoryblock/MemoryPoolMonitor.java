/*
 * Fixes a memory type and a byte budget at creation and tracks reserved bytes in one atomic
 * counter. The pool raises that counter before allocating a block and lowers it when it frees one.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.unsafe.UnsafeUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The budget of a memory pool: which memory it uses and how many bytes it may hold. Native memory
 * is used when a native pool size is set and Unsafe is available; otherwise the pool lives on the
 * heap, sized by the heap setting or, failing that, by the native one.
 */
public final class MemoryPoolMonitor {

    private final MemoryType mMemoryType;
    private final long mTotal;
    private final AtomicLong mUsed = new AtomicLong();

    private MemoryPoolMonitor(MemoryType theMemoryType, long theTotal) {
        mMemoryType = theMemoryType;
        mTotal = theTotal;
    }

    public static MemoryPoolMonitor create(long theHeapPoolSize, long theNativePoolSize) {
        // For example, a 2 GB native size without Unsafe and a heap size of 0 gives a 2 GB heap
        // pool. If both sizes are 0 or negative, the result is a heap pool of 0 bytes, where every
        // positive reservation fails.
        if (theNativePoolSize > 0 && UnsafeUtil.UNSAFE_AVAILABLE) {
            return new MemoryPoolMonitor(MemoryType.NATIVE, theNativePoolSize);
        }
        return new MemoryPoolMonitor(MemoryType.HEAP, theHeapPoolSize > 0 ? theHeapPoolSize : Math.max(theNativePoolSize, 0));
    }

    public MemoryType getMemoryType() {
        return mMemoryType;
    }

    public long getTotal() {
        return mTotal;
    }

    public long getUsed() {
        return mUsed.get();
    }

    /**
     * Reserves theBytes of the budget; false, and nothing reserved, when they do not fit.
     */
    boolean reserve(long theBytes) {
        while (true) {
            final long aUsed = mUsed.get();
            // Equality is allowed, so the budget can be filled exactly.
            if (aUsed + theBytes > mTotal) {
                return false;
            }
            // A failed swap means another thread changed the count in between, so the loop rereads
            // it and checks again.
            if (mUsed.compareAndSet(aUsed, aUsed + theBytes)) {
                return true;
            }
        }
    }

    void release(long theBytes) {
        mUsed.addAndGet(-theBytes);
    }
}
