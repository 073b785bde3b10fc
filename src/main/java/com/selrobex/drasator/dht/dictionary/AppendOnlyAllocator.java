package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.base.Memory;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.math.LongMath;

/**
 * Allocates bytes from an append-only file.
 */
class AppendOnlyAllocator implements Allocator {

    private static final long DEFAULT_BLOCK_SIZE = Long.highestOneBit(Long.MAX_VALUE);

    private final long mBlockSize;
    private final long mBlockMask;

    private final AtomicLong mNextOffset;
    private final LongAdder mAllocated;

    /**
     * Create an allocator starting at offset 0 with the default block size
     */
    AppendOnlyAllocator() {
        this(0);
    }

    /**
     * Create an allocator with given minimum offset to return for the next allocation
     * @param theMinOffset the minimum offset for the next allocation
     */
    AppendOnlyAllocator(long theMinOffset) {
        // Bytes below the starting offset count as already allocated, so the unused size starts at
        // zero.
        this(theMinOffset, theMinOffset, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Create an allocator with the given minimum offset to return for the next allocation,
     * assume the given amount already allocated.
     *
     * @param theMinOffset the minimum offset for the next allocation
     * @param theAllocated the amount that is already allocated
     * @param theBlockSize the block size. Needs to be a power of 2.
     */
    AppendOnlyAllocator(long theMinOffset, long theAllocated, long theBlockSize) {
        Preconditions.checkArgument(theMinOffset >= 0);
        Preconditions.checkArgument(theBlockSize > 0);
        Preconditions.checkArgument(LongMath.isPowerOfTwo(theBlockSize), "Block size should be a power of 2");
        mBlockSize = theBlockSize;
        mAllocated = new LongAdder();
        mAllocated.add(theAllocated); // start with these many bytes allocated
        mNextOffset = new AtomicLong(theMinOffset);
        // offset & mask is the position inside a block. For example, block 4096 gives mask 4095,
        // and offset 8200 is at 8 in its block.
        mBlockMask = mBlockSize - 1;
    }

    /**
     * Get the block size for this allocator.
     *
     * @return long
     */
    @Override
    public long getBlockSize() {
        return mBlockSize;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Method does not need to be synchronized. It is okay if it returns
     * a stale value.
     */
    @Override
    public long getUsedSize() {
        return mAllocated.longValue();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Method does not need to be synchronized. It is okay if it returns
     * a stale value.
     */
    @Override
    public long getUnusedSize() {
        return getTotalSize() - getUsedSize();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Method does not need to be synchronized. It is okay if it returns
     * a stale value.
     */
    @Override
    public long getTotalSize() {
        return mNextOffset.get();
    }

    /**
     * Allocates the required number of consecutive bytes. This method does not take a lock.
     *
     * @param length number of bytes to allocate
     * @return offset of the allocated bytes
     */
    @Override
    public long allocate(final int length) {
        // Checked only with assertions on. A zero or negative length would return an offset
        // without reserving distinct space.
        assert length > 0;

        // Counted before an offset is claimed. Bytes skipped at a block end are never added here,
        // so they show up in getUnusedSize.
        mAllocated.add(length);

        // Simple append-only allocation logic
        // Always atomically increment the offset for the new allocation request by length of the requested bytes
        // If the range fits in a single block it is returned directly
        // If the range would cross a block boundary, move it to the next block with a compare-and-set and retry if that fails

        long offset;
        long newBlockStart;

        do {
            // getAndAdd gives each caller a distinct range without a lock, even when the range is
            // later abandoned.
            offset = mNextOffset.getAndAdd(length);
            final long blockOffset = offset & mBlockMask;

            if (blockOffset + length < mBlockSize) {
                return offset;
            }

            // new block, allocate to the next block and return that start
            newBlockStart = offset - blockOffset + mBlockSize;
            long newOffset = newBlockStart + length;

            // Succeeds only if no other thread allocated after this range. Otherwise the reserved
            // range is left as a gap and the loop reserves again from the current end.
            if (mNextOffset.compareAndSet(offset+length, newOffset)) {
                return newBlockStart;
            }
        }
        while (true);
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException if called
     *
     * @param theOffset offset of the bytes to free
     * @param length number of bytes to free
     */
    @Override
    public void free(final long theOffset, final int length) {
        // Append-only: space is never reused, so freeing is rejected.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append("Allocated=").append(Memory.readable(getUsedSize())).append(",");
        sb.append("Unused=").append(Memory.readable(getUnusedSize())).append(",");
        sb.append("Next=").append(mNextOffset).append(",");
        sb.append("Block=").append(Memory.readable(mBlockSize));
        sb.append("]");

        return sb.toString();
    }
}
