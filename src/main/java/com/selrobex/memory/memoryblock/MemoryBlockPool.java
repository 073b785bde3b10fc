/*
 * Hands out blocks from three sources in order: the calling thread's reserved deque, the shared
 * free deque, and fresh allocation against the monitor's budget. Two byte counts are kept apart.
 * The monitor counts every allocated block, while mUsed counts only blocks outside the pool,
 * thread-reserved ones included. Released blocks go back to the free deque and keep their budget
 * reserved until dispose; after that, returned blocks are freed at once.
 */
package com.selrobex.memory.memoryblock;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The shared pool of memory blocks of one size. Blocks are allocated while the monitor's budget
 * allows and are kept for reuse once released; when the budget is used up
 * {@link #getNextMemoryBlock()} returns null, which makes the structures spill to disk.
 */
public final class MemoryBlockPool {

    private final MemoryPoolMonitor mMonitor;
    private final int mBlockSize;
    private final long mTotalBlockSize;
    private final Deque<MemoryBlock> mFreeBlocks = new ArrayDeque<>();
    /**
     * Blocks set aside for the current thread, handed out before any other.
     */
    private final ThreadLocal<Deque<MemoryBlock>> mLocalBlocks = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Bytes of the blocks currently handed out.
     */
    private long mUsed;
    /**
     * Once true it stays true, and releaseMemoryBlock then frees blocks instead of keeping them.
     */
    private boolean mDisposed;

    MemoryBlockPool(MemoryPoolMonitor theMonitor, int theBlockSize, boolean theAllocateImmediately) {
        mMonitor = theMonitor;
        mBlockSize = theBlockSize;
        mTotalBlockSize = MemoryBlock.computeTotalBlockSize(theBlockSize);
        if (theAllocateImmediately) {
            // Reserves and allocates until the next block no longer fits. For example, a
            // 102400-byte budget with 32768-byte blocks (32808 bytes each) gets three blocks,
            // 98424 bytes, since a fourth would need 131232.
            while (mMonitor.reserve(mTotalBlockSize)) {
                mFreeBlocks.push(allocate());
            }
        }
    }

    private MemoryBlock allocate() {
        // The monitor decides the kind for every block of this pool, so all its blocks are of one
        // type.
        return mMonitor.getMemoryType() == MemoryType.NATIVE ? new NativeMemoryBlock(mBlockSize) : new HeapMemoryBlock(mBlockSize);
    }

    /**
     * @return a free block, or null when the pool's budget is exhausted
     */
    public synchronized MemoryBlock getNextMemoryBlock() {
        // Local blocks were already added to mUsed when they were set aside, so they are returned
        // without counting them again.
        final MemoryBlock aLocalBlock = mLocalBlocks.get().poll();
        if (aLocalBlock != null) {
            return aLocalBlock;
        }
        final MemoryBlock aBlock = take();
        if (aBlock != null) {
            mUsed += mTotalBlockSize;
        }
        return aBlock;
    }

    /**
     * @return a free block with a clean header, or null when the budget is exhausted
     */
    private MemoryBlock take() {
        MemoryBlock aBlock = mFreeBlocks.poll();
        if (aBlock == null) {
            // Only fresh allocations touch the monitor; reused blocks were reserved when first
            // allocated.
            if (!mMonitor.reserve(mTotalBlockSize)) {
                return null;
            }
            aBlock = allocate();
        }
        // A reused block starts with a clean header.
        aBlock.getHeader().setMemory(0, MemoryBlock.HEADER_SIZE, (byte) 0);
        return aBlock;
    }

    /**
     * Sets up to theCount blocks aside for the current thread, as far as the budget allows; they
     * count as used from now on.
     */
    public synchronized void allocateLocalBlocks(int theCount) {
        final Deque<MemoryBlock> aLocalBlocks = mLocalBlocks.get();
        // Stops at the first block the budget refuses, so fewer than theCount blocks may be set
        // aside.
        for (int i = 0; i < theCount; i++) {
            final MemoryBlock aBlock = take();
            if (aBlock == null) {
                return;
            }
            mUsed += mTotalBlockSize;
            aLocalBlocks.push(aBlock);
        }
    }

    /**
     * @return how many blocks are set aside for the current thread
     */
    public int getThreadLocalBlocks() {
        // Reads only the calling thread's deque and takes no lock.
        return mLocalBlocks.get().size();
    }

    /**
     * Gives the blocks set aside for the current thread back to the pool.
     */
    public synchronized void releaseLocalBlocks() {
        final Deque<MemoryBlock> aLocalBlocks = mLocalBlocks.get();
        MemoryBlock aBlock;
        while ((aBlock = aLocalBlocks.poll()) != null) {
            releaseMemoryBlock(aBlock);
        }
    }

    /**
     * Takes a block back for reuse; once the pool is disposed, the block is freed instead.
     */
    public synchronized void releaseMemoryBlock(MemoryBlock theMemoryBlock) {
        if (theMemoryBlock == null) {
            return;
        }
        // Subtracted for every non-null block, so each handout must be released exactly once to
        // keep mUsed right.
        mUsed -= mTotalBlockSize;
        if (mDisposed) {
            theMemoryBlock.dispose();
            mMonitor.release(mTotalBlockSize);
        } else {
            mFreeBlocks.push(theMemoryBlock);
        }
    }

    public MemoryType getMemoryType() {
        return mMonitor.getMemoryType();
    }

    /**
     * @return the bytes of the blocks handed out and not yet released
     */
    public synchronized long getUsed() {
        return mUsed;
    }

    public long getTotal() {
        return mMonitor.getTotal();
    }

    /**
     * @return the bytes that can still be handed out
     */
    public synchronized long getAvailableMemory() {
        // Blocks waiting in the free deque count as available here, since only handed-out bytes
        // are subtracted.
        return mMonitor.getTotal() - mUsed;
    }

    /**
     * Frees every free block; blocks still in use are freed as they come back.
     */
    public synchronized void dispose() {
        mDisposed = true;
        MemoryBlock aBlock;
        while ((aBlock = mFreeBlocks.poll()) != null) {
            aBlock.dispose();
            mMonitor.release(mTotalBlockSize);
        }
    }
}
