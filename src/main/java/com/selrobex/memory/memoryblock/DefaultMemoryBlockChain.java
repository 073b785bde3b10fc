/*
 * Keeps a growable, ordered list of memory blocks, a cursor (block index, cached current block and
 * offset in it), and counters for elements, spilled bytes and blocks in use. A block is taken from
 * the MemoryContext's pool only after the OperationTracker approves its total size. The tracker
 * then hears onMemoryAcquired, or onMemoryReleased if the pool gave nothing. releaseBlock reports
 * each returned block released even if the pool call throws. gotoNext, obtainNext, acquireNext,
 * checkNext and setCurrentBlock move the cursor; chop, trimFront, releaseUnusedBlocks and
 * resetMemoryAfterSpill give blocks back to the pool, while pop and remove hand the block to the
 * caller unreleased. dispose releases all blocks, deletes the spill file and zeroes the state.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;
import java.util.Arrays;

import shadow.com.google.common.google.common.base.Preconditions;

public final class DefaultMemoryBlockChain implements MemoryBlockChain {

    private File mFile;
    /**
     * Byte offset inside the current block; setInitialState puts it back to 0.
     */
    private int mOffset;
    private int mBlockIndex;
    private long mPayLoad;
    /**
     * releaseUnusedBlocks keeps this count plus one blocks.
     */
    private int mActualBlocksCount;
    private long mTotalSpilledBytes;
    private long mTotalElementsCount;
    private long mMemoryElementsCount;
    /**
     * Cache of mChain[mBlockIndex], null when the index is outside the used slots; setCurrentBlock
     * keeps the two in step.
     */
    private MemoryBlock currentBlock;
    /**
     * Starts with 4 slots and grows through newCapacity; removal and clear null the freed slots.
     */
    private MemoryBlock[] mChain = new MemoryBlock[4];
    private int mChainLength;
    private final MemoryContext mMemoryContext;
    /**
     * Amount reported to the tracker for every block acquired or released.
     */
    private final long mTotalBlockSize;
    private long mTotalSpilledElementsCount;
    private final OperationTracker mOperationTracker;

    DefaultMemoryBlockChain(MemoryContext theMemoryContext, OperationTracker theOperationTracker) {
        mOperationTracker = theOperationTracker;
        mMemoryContext = theMemoryContext;
        mTotalBlockSize = MemoryBlock.computeTotalBlockSize(mMemoryContext.getBlockSize());
        // The chain is still empty, so reset leaves the index at 0 and the current block null.
        reset();
    }

    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    private MemoryBlock fetchNextFromPool(){
        // If the tracker refuses, null is returned without asking the pool.
        if (!mOperationTracker.onAcquiringMemory(mTotalBlockSize)){
            return null;
        }
        final MemoryBlock aMemoryBlock = mMemoryContext.getMemoryBlockPool().getNextMemoryBlock();
        // The pool had no block, so onMemoryReleased balances the earlier onAcquiringMemory.
        if (aMemoryBlock == null){
            mOperationTracker.onMemoryReleased(mTotalBlockSize);
        } else {
            mOperationTracker.onMemoryAcquired(mTotalBlockSize);
        }
        return aMemoryBlock;
    }

    @Override
    public boolean acquireNext() {
        currentBlock = fetchNextFromPool();
        // On failure the cursor goes back to block 0, which is null when the chain is empty; on
        // success the new last block becomes current.
        if (currentBlock == null){
            setCurrentBlock(0);
            return false;
        } else {
            add(currentBlock);
            setCurrentBlock(mChainLength - 1);
            return true;
        }
    }

    @Override
    public boolean checkNext() {
        // A later block already exists; the cursor is not moved.
        if (currentIndex() < size() - 1){
            return true;
        }
        final MemoryBlock aMemoryBlock = fetchNextFromPool();
        if (aMemoryBlock == null) {
            return false;
        } else {
            add(aMemoryBlock);
            // If the cursor pointed past the end, the new block may now fill its slot. For
            // example, with an empty chain at index 0, the added block lands in mChain[0] and
            // becomes current.
            if (currentBlock == null && mBlockIndex < mChain.length) {
                currentBlock = mChain[mBlockIndex];
                return true;
            } else {
                return true;
            }
        }
    }

    private MemoryBlock removeInternal(int theIndex) {
        Preconditions.checkState(mChainLength >= 0);
        MemoryBlock aMemoryBlock = mChain[theIndex];
        // Counts the blocks after theIndex, e.g. with length 5, removing index 1 leaves length 4
        // and shifts 3 blocks left. The cursor is not touched here.
        int needToMove = --mChainLength - theIndex;
        if (mChainLength > theIndex) {
            System.arraycopy(mChain, theIndex + 1, mChain, theIndex, needToMove);
        }
        mChain[mChainLength] = null;
        return aMemoryBlock;
    }

    @Override
    public MemoryBlock remove(int theIndex) {
        MemoryBlock ret = removeInternal(theIndex);
        // Indexes after the removed block shift, so the cursor, offset and in-memory counts are
        // reset.
        setInitialState();
        return ret;
    }

    @Override
    public MemoryBlock pop() {
        // The first block is handed to the caller without being released or reported to the
        // tracker, and the cursor is not moved.
        return removeInternal(0);
    }

    @Override
    public void chop() {
        releaseBlock(removeInternal(mChainLength - 1));
    }

    @Override
    public boolean obtainNext() {
        // Steps into an existing next block first; a new block is taken from the pool only at the
        // last block.
        return gotoNext() || acquireNext();
    }

    @Override
    public MemoryBlock current() {
        return currentBlock;
    }

    @Override
    public int currentIndex() {
        return mBlockIndex;
    }

    @Override
    public boolean isEmpty() {
        return mChainLength == 0;
    }

    @Override
    public int currentBlockOffset() {
        return mOffset;
    }

    @Override
    public long getTotalElementsCount() {
        return mTotalElementsCount;
    }

    @Override
    public void setCurrentBlockOffset( int theOffset ) {
        mOffset = theOffset;
    }

    @Override
    public void setActualBlocksCount(int theActualBlocksCount) {
       mActualBlocksCount = theActualBlocksCount;
    }

    @Override
    public void setMemoryElementsCount(long theMemoryElementsCount) {
        mMemoryElementsCount = theMemoryElementsCount;
    }

    @Override
    public long getMemoryElementsCount() {
        return mMemoryElementsCount;
    }

    @Override
    public long getTotalSpilledBytes() {
        return mTotalSpilledBytes;
    }

    @Override
    public void incrementTotalSpilledBytes(long theSpilledBytes) {
        mTotalSpilledBytes +=theSpilledBytes;
    }

    @Override
    public void incrementActualBlocksCount() {
        mActualBlocksCount++;
    }

    @Override
    public void incrementMemoryElementsCount() {
        mMemoryElementsCount++;
    }

    @Override
    public void incrementTotalElementsCount() {
        mTotalElementsCount++;
    }

    @Override
    public void incrementCurrentBlockIndex() {
        setCurrentBlock(currentIndex() + 1);
    }

    @Override
    public void setTotalElementsCount(long theTotalElementsCount) {
        mTotalElementsCount = theTotalElementsCount;
    }

    @Override
    public void setTotalSpilledElementsCount(long theTotalSpilledElementsCount) {
        mTotalSpilledElementsCount = theTotalSpilledElementsCount;
    }

    @Override
    public long getTotalSpilledElementsCount() {
        return mTotalSpilledElementsCount;
    }

    @Override
    public void setTotalSpilledBytes(long theSpilledBytes) {
        mTotalSpilledBytes = theSpilledBytes;
    }

    @Override
    public void setPayLoad(long thePayLoad) {
        mPayLoad = thePayLoad;
    }

    @Override
    public long getPayLoad() {
        return mPayLoad;
    }

    @Override
    public void releaseUnusedBlocks() {
        // Keeps mActualBlocksCount + 1 blocks, e.g. 5 blocks with an actual count of 2 release two
        // from the end and leave 3.
        while (mActualBlocksCount < size() - 1){
            releaseBlock(removeInternal(mChainLength - 1));
        }
    }

    @Override
    public int getActualBlocksCount() {
        return mActualBlocksCount;
    }

    @Override
    public void setCurrentBlock(int idx) {
        mBlockIndex = idx;
        // An out-of-range index is still stored, but the current block becomes null.
        currentBlock = mBlockIndex >= 0 && mBlockIndex < mChainLength ? mChain[mBlockIndex] : null;
    }

    @Override
    public MemoryBlock get(int blockIndex) {
        return mChain[blockIndex];
    }

    private int newCapacity(int minCapacity) {
        int oldCapacity = mChain.length;
        // Grows by half, e.g. 4, 6, 9, capped at Integer.MAX_VALUE - 8. A negative minCapacity
        // means mChain.length + 1 overflowed.
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
        if (minCapacity < 0) {
            throw new OutOfMemoryError();
        }

        if (newCapacity > MAX_ARRAY_SIZE) {
            newCapacity = MAX_ARRAY_SIZE;
        }
        return Math.max(newCapacity, minCapacity);
    }

    @Override
    public void add(MemoryBlock element) {
        if (mChainLength == mChain.length) {
            mChain = Arrays.copyOf(mChain, newCapacity(mChain.length + 1));
        }
        mChain[mChainLength++] = element;
    }

    @Override
    public File getSpilledFile() {
        return mFile;
    }

    @Override
    public void setSpilledFile(File theSpilledFile) {
        mFile = theSpilledFile;
    }

    @Override
    public boolean gotoNext() {
        // Fails at the last block or beyond, and never takes a block from the pool.
        if (mBlockIndex >= mChainLength - 1){
            return false;
        } else {
            mBlockIndex ++;
            currentBlock = mChain[mBlockIndex];
            return true;
        }
    }

    @Override
    public void clear() {
        // Drops the references without returning blocks to the pool or telling the tracker;
        // migrate relies on this after moving the blocks away.
        reset();
        Arrays.fill(mChain, null);
        mChainLength = 0;
    }

    @Override
    public void reset() {
        // Keeps the blocks and the spill file; only the cursor and counters are zeroed.
        setInitialState();
        mPayLoad = 0;
        mTotalSpilledBytes = 0;
        mTotalElementsCount = 0;
        mTotalSpilledElementsCount = 0;
    }

    @Override
    public int size() {
        return mChainLength;
    }

    @Override
    public void dispose() {
        // Each block goes back to the pool and is reported released before the spill file is
        // deleted.
        for (int aIdx = 0; aIdx < mChainLength; aIdx++) {
            releaseBlock(get(aIdx));
        }
        Arrays.fill(mChain, null);
        mChainLength = 0;
        SpillingUtil.deleteFile(getSpilledFile());
        setSpilledFile(null);
        reset();
    }

    @Override
    public void migrate(MemoryBlockChain theSourceMemoryBlockChain) {
        // The source's blocks are appended after this chain's own blocks, and the source is then
        // cleared, so no block is held by both chains.
        for (int aIdx = 0; aIdx < theSourceMemoryBlockChain.size(); aIdx++) {
            add(theSourceMemoryBlockChain.get(aIdx));
        }
        reset();
        theSourceMemoryBlockChain.clear();
    }

    @Override
    public void trimFront(int theBlockCount) {
        for (int aBlockIndex = 0; aBlockIndex < theBlockCount; aBlockIndex++) {
            // Releases the first theBlockCount blocks; the offset and counters are left unchanged.
            releaseBlock(removeInternal(0));
        }
        setCurrentBlock(0);
    }

    @Override
    public void resetMemoryAfterSpill(boolean trimBlocks) {
        setCurrentBlock(0);
        setActualBlocksCount(0);
        setCurrentBlockOffset(0);
        setMemoryElementsCount(0);
        // Removes min(half, size - minimum) blocks from the end, e.g. 10 blocks with a minimum of
        // 2 chop 5, and 5 blocks with a minimum of 4 chop 1.
        if (trimBlocks && size() > mMemoryContext.minBlocksAfterSpill()) {
            int blockCount = Math.min(size() / 2, size() - mMemoryContext.minBlocksAfterSpill());
            while (blockCount-- > 0) {
                chop();
            }
        }
    }

    @Override
    public void setMemoryBlock(int theDstIndex, MemoryBlock theMemoryBlock) {
        // Overwrites the slot without changing the length, refreshing the cached current block, or
        // releasing the old block.
        mChain[theDstIndex] = theMemoryBlock;
    }

    private void releaseBlock(MemoryBlock theMemoryBlock){
        // The finally block lowers the tracker's count even when the pool throws.
        try {
            final MemoryBlockPool memoryBlockPool = mMemoryContext.getMemoryBlockPool();
            memoryBlockPool.releaseMemoryBlock(theMemoryBlock);
        } finally {
            mOperationTracker.onMemoryReleased(mTotalBlockSize);
        }
    }

    private void setInitialState() {
        mOffset = 0;
        mActualBlocksCount = 0;
        mMemoryElementsCount = 0;
        setCurrentBlock(0);
    }
}
