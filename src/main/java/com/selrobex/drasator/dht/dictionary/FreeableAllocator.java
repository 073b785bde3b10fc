/*
 * Hands out and reclaims byte ranges within an offset space split into fixed-size blocks. Free
 * ranges are kept in a circular doubly linked list behind a sentinel head with offset -1. allocate
 * takes the first fitting range from its front and appends a fresh whole block at mNextOffset when
 * none fits. free extends a neighbouring range inside the same block or inserts a new range in
 * offset order. Ranges that shrink below the minimum free size, and small freed ranges, are
 * dropped from the list; allocate and free are synchronized.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.base.Memory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Simple allocator with freeing ability
 * and block size allocation to avoid
 * excessive file growth
 */
class FreeableAllocator implements Allocator {

    /**
     * With this default the first free range runs from minOffset up to Long.MAX_VALUE, so the
     * space is effectively one block.
     */
    private static final long DEFAULT_BLOCK_SIZE = Long.MAX_VALUE;
    private static final int DEFAULT_MIN_FREE_BLOCK_SIZE = 20;

    /**
     * Simple extension to double-linked list
     * block implementation tracking start offset,
     * length, previous and next block.
     */
    private class Block {

        private long mOffset;

        private long mLength;

        private Block mPrev, mNext;

        private Block(long offset, long length, Block prev, Block next) {
            mOffset = offset;
            mLength = length;
            mPrev = prev;
            mNext = next;
        }

        /**
         * Number of the block-size unit the range starts in; for example, offset 120 with block
         * size 50 is index 2.
         */
        private int index() {
            return (int) (mOffset / mBlockSize);
        }

        /**
         * True when the range ends exactly on a block boundary; free then does not grow it past
         * that end.
         */
        private boolean lastBlock() {
            return (mOffset + mLength) % mBlockSize == 0;
        }

        private boolean firstBlock() {
            return mOffset % mBlockSize == 0;
        }

        /**
         * Takes bytes from the front. If fewer than mMinFreeBlockSize bytes remain, the range is
         * unlinked, and its leftover bytes are never handed out again.
         */
        long allocate(int length) {
            long result = mOffset;
            mAllocated += length;
            mOffset = mOffset + length;
            mLength = mLength - length;

            if (mLength < mMinFreeBlockSize) {
                remove();
            }
            return result;
        }

        void freeBegin(int length) {
            mAllocated -= length;
            mOffset = mOffset - length;
            mLength = mLength + length;
        }

        /**
         * Grows the range forward over freed bytes and, when that closes the gap to the next
         * range, absorbs it; freeBegin does no such merge with the previous range.
         */
        void freeEnd(int length) {
            mAllocated -= length;
            mLength = mLength + length;
            // Possible merge with next
            if (mOffset + mLength == mNext.mOffset) {
                mLength = mLength + mNext.mLength;
                mNext.remove();
            }
        }

        private Block addAfter(long offset, long length) {
            Block newBlock = new Block(offset, length, this, mNext);
            newBlock.mPrev.mNext = newBlock;
            newBlock.mNext.mPrev = newBlock;
            return newBlock;
        }

        private void remove() {
            mPrev.mNext = mNext;
            mNext.mPrev = mPrev;
        }

        @Override
        public String toString() {
            return "(" + index() + ":" + mOffset + "," + mLength + ")";
        }
    }

    /**
     * Sentinel: mHead.mNext is the lowest free range and mHead.mPrev the highest.
     */
    private Block mHead;

    private long mBlockSize;

    /**
     * End of the space handed out so far; the next new block starts here.
     */
    private long mNextOffset;

    private int mMinFreeBlockSize;

    /**
     * Number of bytes allocated
     */
    private long mAllocated;

    FreeableAllocator() {
        this(0);
    }

    FreeableAllocator(long minOffset) {
        this(minOffset, minOffset, DEFAULT_BLOCK_SIZE);
    }

    FreeableAllocator(long minOffset, long allocated, long blockSize) {
        Preconditions.checkArgument(minOffset >= 0);
        Preconditions.checkArgument(blockSize > 0);
        mBlockSize = blockSize;
        mMinFreeBlockSize = DEFAULT_MIN_FREE_BLOCK_SIZE;
        // Create initial block range
        mHead = new Block(-1, 0, null, null);
        mHead.mPrev = mHead.mNext = mHead;
        // Example: minOffset 3 and block size 50 give a first free range (3,47), which ends at the
        // boundary 50, and 50 becomes mNextOffset.
        mHead.addAfter(minOffset, blockSize - (minOffset % blockSize));
        mNextOffset = mHead.mNext.mOffset + mHead.mNext.mLength;
        // mAllocated starts from the caller's figure, not from anything derived from the free
        // list.
        mAllocated = allocated;
    }

    @Override
    public long getBlockSize() {
        return mBlockSize;
    }

    long getMinOffset() {
        return mHead.mNext.mOffset;
    }

    @Override
    public long getTotalSize() {
        // Computed as the start offset of the highest free range.
        return mHead.mPrev.mOffset;
    }

    @Override
    public long getUsedSize() {
        return mAllocated;
    }

    @Override
    public long getUnusedSize() {
        return getTotalSize() - getUsedSize();
    }

    int getMinFreeBlockSize() {
        return mMinFreeBlockSize;
    }

    void setMinFreeBlockSize(int theMinFreeBlockSize) {
        mMinFreeBlockSize = theMinFreeBlockSize;
    }

    @Override
    public synchronized long allocate(int length) {
        assert length > 0;
        Block aBlock = findFreeBlock(length);
        return aBlock.allocate(length);
    }

    private Block findFreeBlock(int length) {
        // First fit in offset order.
        for (Block aBlock = mHead.mNext; aBlock != mHead; aBlock = aBlock.mNext) {
            if (aBlock.mLength >= length) {
                return aBlock;
            }
        }
        Block aLastBlock = mHead.mPrev;
        // No range fits, so a whole new block at mNextOffset is appended and used.
        Block aBlock = aLastBlock.addAfter(mNextOffset, mBlockSize);
        // Afterward, free ranges more than 10 blocks behind the new one are unlinked from the
        // front, which keeps the list short but means that space is not reused.
        mNextOffset += mBlockSize;
        // Remove Head
        while (aBlock.index() - mHead.mNext.index() > 10) {
            mHead.mNext.remove();
        }
        return aBlock;
    }

    @Override
    public synchronized void free(long offset, int length) {
        assert length > 0;
        assert offset >= 0;
        Block aInsertionBlock = null;
        int aCount = 0;
        for (Block aBlock = mHead.mNext; aBlock != mHead; aBlock = aBlock.mNext) {
            // The freed range directly follows a free range that does not end a block, so that
            // range is extended forward.
            if (aBlock.mOffset + aBlock.mLength == offset && !aBlock.lastBlock()) {
                aBlock.freeEnd(length);
                return;
            }
            // The freed range directly precedes a free range that does not start a block, so that
            // range is extended backward.
            if (offset + length == aBlock.mOffset && !aBlock.firstBlock()) {
                aBlock.freeBegin(length);
                return;
            }
            // Otherwise the range before the first one past offset is remembered, so the insert
            // keeps offset order; aCount counts the ranges passed.
            if (aBlock.mOffset > offset) {
                aInsertionBlock = aBlock.mPrev;
                break;
            } else {
                aCount += 1;
            }
        }
        if (aInsertionBlock == null) {
            // Add to end if we made it all the way through
            aInsertionBlock = mHead.mPrev;
        }
        // Don't add very small blocks to the free list
        if (length > mMinFreeBlockSize && (aCount < 20 || length > (10 * mMinFreeBlockSize))) {
            // Reached only when the range is larger than mMinFreeBlockSize and either fewer than
            // 20 ranges precede it or it exceeds ten times that minimum. For example, with a
            // minimum of 20, a 30-byte range is kept near the front but dropped after 20 ranges,
            // and a dropped range stays counted in mAllocated.
            aInsertionBlock.addAfter(offset, length);
            mAllocated -= length;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("Allocated=").append(Memory.readable(mAllocated)).append(",");
        sb.append("Unused=").append(Memory.readable(getTotalSize() - mAllocated)).append(",");
        sb.append("Blocks=");
        for (Block aBlock = mHead.mNext; aBlock != mHead; aBlock = aBlock.mNext) {
            sb.append(aBlock);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Runs a fixed allocate/free sequence with block size 50 and produces no output.
     */
    public static void main(String[] args) {
        FreeableAllocator allocator = new FreeableAllocator(3, 24, 50);
        long id2 = allocator.allocate(12);
        long id3 = allocator.allocate(16);
        allocator.free(id2, 12);
        allocator.allocate(4);
        allocator.allocate(10);
        allocator.free(id3, 16);
        long id4 = allocator.allocate(9);
        allocator.free(id4, 9);
    }
}
