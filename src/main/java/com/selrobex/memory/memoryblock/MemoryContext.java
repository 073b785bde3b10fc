/*
 * Validates the block size, derives its mask and shift, stores the spill settings, and builds the
 * one MemoryBlockPool that every structure of this context draws from. Block geometry and spill
 * settings are fixed at construction. The local-block and dispose methods pass straight through to
 * the pool.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Everything the memory-managed collections share: the block pool and its block geometry, the
 * spilling directory and the spill file settings.
 */
public final class MemoryContext {

    private final MemoryBlockPool mMemoryBlockPool;
    private final int mBlockSize;
    private final int mBlockSizeMask;
    private final int mBlockSizeBitPosition;
    private final File mSpillingDirectory;
    /**
     * Stored as given; this class checks none of the spill settings.
     */
    private final long mMaxSpillingFileLength;
    private final long mSpillingSyncChunkSize;
    private final int mMinBlocksAfterSpill;
    private final boolean mFailOnNoMemoryDuringInit;

    /**
     * @param theBlockSize the block size in bytes, a power of two
     * @param theMinBlocksAfterSpill the blocks a structure keeps after it spilled
     */
    public MemoryContext(MemoryPoolMonitor theMonitor, int theBlockSize, boolean theAllocateImmediately, File theSpillingDirectory,
                         long theMaxSpillingFileLength, long theSpillingSyncChunkSize, int theMinBlocksAfterSpill,
                         boolean theFailOnNoMemoryDuringInit) {
        // Checked before anything is stored or allocated, so a bad size throws
        // IllegalArgumentException before any pool is created.
        Preconditions.checkArgument(Utilities.isPositivePowerOfTwo(theBlockSize), "Block size must be a power of two: %s", theBlockSize);
        mBlockSize = theBlockSize;
        // For a power of two, p & mask equals p % blockSize and p >> bitPosition equals p /
        // blockSize. With 32768 the mask is 32767 and the shift is 15, so p = 70000 gives 2 and
        // 4464.
        mBlockSizeMask = theBlockSize - 1;
        mBlockSizeBitPosition = Utilities.log2(theBlockSize);
        mSpillingDirectory = theSpillingDirectory;
        mMaxSpillingFileLength = theMaxSpillingFileLength;
        mSpillingSyncChunkSize = theSpillingSyncChunkSize;
        mMinBlocksAfterSpill = theMinBlocksAfterSpill;
        mFailOnNoMemoryDuringInit = theFailOnNoMemoryDuringInit;
        // Built last, because with immediate allocation the pool constructor reserves the whole
        // budget right away.
        mMemoryBlockPool = new MemoryBlockPool(theMonitor, theBlockSize, theAllocateImmediately);
    }

    public MemoryBlockPool getMemoryBlockPool() {
        return mMemoryBlockPool;
    }

    public int getBlockSize() {
        return mBlockSize;
    }

    public int getBlockSizeMask() {
        return mBlockSizeMask;
    }

    public int getBlockSizeBitPosition() {
        return mBlockSizeBitPosition;
    }

    /**
     * Values that straddle two blocks are split and joined in this order, the one the blocks use.
     */
    public boolean isUseBigEndian() {
        // Read from the platform rather than from a setting, so every context in the process gives
        // the same answer.
        return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
    }

    public File getSpillingDirectory() {
        return mSpillingDirectory;
    }

    public long getMaxSpillingFileLength() {
        return mMaxSpillingFileLength;
    }

    public long getSpillingSyncChunkSize() {
        return mSpillingSyncChunkSize;
    }

    public int minBlocksAfterSpill() {
        return mMinBlocksAfterSpill;
    }

    public boolean failOnNoMemoryDuringInit() {
        return mFailOnNoMemoryDuringInit;
    }

    /**
     * Sets up to theCount blocks aside for the current thread; see
     * {@link MemoryBlockPool#allocateLocalBlocks(int)}.
     */
    public void allocateLocalBlocks(int theCount) {
        mMemoryBlockPool.allocateLocalBlocks(theCount);
    }

    /**
     * @return how many blocks are set aside for the current thread
     */
    public long getThreadLocalBlocks() {
        // The pool's int count, widened to long.
        return mMemoryBlockPool.getThreadLocalBlocks();
    }

    /**
     * Gives the blocks set aside for the current thread back to the pool.
     */
    public void releaseLocalBlocks() {
        mMemoryBlockPool.releaseLocalBlocks();
    }

    public void dispose() {
        // After this, blocks given back through releaseMemoryBlock are freed rather than reused.
        mMemoryBlockPool.dispose();
    }
}
