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
     * Bytes of the blocks currently handed out.
     */
    private long mUsed;
    private boolean mDisposed;

    MemoryBlockPool(MemoryPoolMonitor theMonitor, int theBlockSize, boolean theAllocateImmediately) {
        mMonitor = theMonitor;
        mBlockSize = theBlockSize;
        mTotalBlockSize = MemoryBlock.computeTotalBlockSize(theBlockSize);
        if (theAllocateImmediately) {
            while (mMonitor.reserve(mTotalBlockSize)) {
                mFreeBlocks.push(allocate());
            }
        }
    }

    private MemoryBlock allocate() {
        return mMonitor.getMemoryType() == MemoryType.NATIVE ? new NativeMemoryBlock(mBlockSize) : new HeapMemoryBlock(mBlockSize);
    }

    /**
     * @return a free block, or null when the pool's budget is exhausted
     */
    public synchronized MemoryBlock getNextMemoryBlock() {
        MemoryBlock aBlock = mFreeBlocks.poll();
        if (aBlock == null) {
            if (!mMonitor.reserve(mTotalBlockSize)) {
                return null;
            }
            aBlock = allocate();
        }
        // A reused block starts with a clean header.
        aBlock.getHeader().setMemory(0, MemoryBlock.HEADER_SIZE, (byte) 0);
        mUsed += mTotalBlockSize;
        return aBlock;
    }

    /**
     * Takes a block back for reuse; once the pool is disposed, the block is freed instead.
     */
    public synchronized void releaseMemoryBlock(MemoryBlock theMemoryBlock) {
        if (theMemoryBlock == null) {
            return;
        }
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
