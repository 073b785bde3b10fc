/*
 * Keeps a set of longs that can grow past memory. Values live in per-block open-addressing tables
 * of the memory hash tape, and a spill merges them into one file of distinct ascending longs held
 * by the partitions area's chain. contains checks memory first and then binary-searches that file.
 * Every spill, whether of all memory or of a single value, rewrites the whole file through a k-way
 * merge of sorted blocks, the single value and the old file, then swaps in the new file and
 * deletes the old one. A single status field records whether the set is active, opened, iterating
 * or disposed.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.LongOpenAddressingTable;
import com.selrobex.memory.structure.impl.hashtable.spilling.LongSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.LongMemoryHashTape;
import com.selrobex.memory.structure.sort.sorters.quick.BaseQuickSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * The spilling part of a set of longs. The spill file (the partitions area's) holds distinct
 * longs in ascending order, 8 bytes each, so membership on disk is a binary search. A spill sorts
 * each block of the memory tables in place and merges the blocks and the current file into a new
 * file.
 */
public final class LongSpillingSupportedHashSetImpl implements LongSpillingSupportedHashSet {

    /**
     * Exactly one status holds at a time; start, stop, reset, setActive and dispose move the set
     * between them.
     */
    private enum Status { ACTIVE, OPENED, ITERATING, DISPOSED }

    private final DefaultFileWriter mDiskDataBlocksWriter;
    private final DefaultFileReader mDiskDataBlocksReader;
    private final LongMemoryHashTape mMemoryHashTape;
    private final PartitionsArea mPartitionsArea;
    private final MemoryContext mMemoryContext;
    private final OperationTracker mOperationTracker;
    /**
     * This one table object is pointed at each block in turn during a spill and holds no values of
     * its own.
     */
    private final LongOpenAddressingTable mTable;
    /**
     * Reused for every block; it keeps a reference to the block only while sorting it.
     */
    private final BlockSorter mBlockSorter = new BlockSorter();
    private Status mStatus = Status.ACTIVE;

    public LongSpillingSupportedHashSetImpl(int theSpillingBufferSize, DefaultFileWriter theDiskDataBlocksWriter, DefaultFileReader theDiskDataBlocksReader,
                                            LongMemoryHashTape theMemoryHashTape, MemoryContext theMemoryContext,
                                            MemoryBlockChainFactory theMemoryBlockChainFactory, OperationTracker theOperationTracker) {
        mDiskDataBlocksWriter = theDiskDataBlocksWriter;
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mMemoryHashTape = theMemoryHashTape;
        mPartitionsArea = theMemoryHashTape.getTapeArea();
        mMemoryContext = theMemoryContext;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        // Sized from the context's block size, the same size used to read each tape block.
        mTable = new LongOpenAddressingTable(theMemoryContext.getBlockSize());
    }

    /**
     * The chain is fetched from the partitions area on every call and never cached in a field.
     */
    private MemoryBlockChain chain() {
        return mPartitionsArea.get();
    }

    @Override
    public void start() {
        // Opens the reader on the current spill file; after a spill, merge reopens it only if it
        // was open before.
        SpillingUtil.openDiskReader(mDiskDataBlocksReader, chain());
        mStatus = Status.OPENED;
    }

    @Override
    public void stop() {
        // Closes the reader but keeps the spill file on disk.
        AutoCloser.close(mDiskDataBlocksReader);
        mStatus = Status.ACTIVE;
    }

    @Override
    public boolean contains(long theValue) {
        // The tape's context must be set from the value before the memory lookup.
        mMemoryHashTape.initContext(theValue);
        if (mMemoryHashTape.containsInMemory(theValue)) {
            return true;
        }
        // No spill file means nothing has been spilled since creation or the last reset, so the
        // memory answer is final.
        if (chain().getSpilledFile() == null) {
            return false;
        }
        // A reader already opened by start is reused and left open; otherwise it is opened for
        // this call only and closed in the finally block.
        final boolean aOpened = mDiskDataBlocksReader.isActive();
        if (!aOpened) {
            SpillingUtil.openDiskReader(mDiskDataBlocksReader, chain());
        }
        try {
            return containsOnDisk(theValue);
        } finally {
            if (!aOpened) {
                AutoCloser.close(mDiskDataBlocksReader);
            }
        }
    }

    private boolean containsOnDisk(long theValue) {
        try {
            long aLow = 0;
            // The file holds length/8 longs; an empty file gives aHigh = -1, so the loop is
            // skipped and the result is false.
            long aHigh = mDiskDataBlocksReader.length() / Long.BYTES - 1;
            while (aLow <= aHigh) {
                // The unsigned shift halves the sum without sign trouble. Example: 3 longs (24
                // bytes) give aLow 0 and aHigh 2, so the first read is at index 1, byte 8.
                final long aMiddle = (aLow + aHigh) >>> 1;
                mDiskDataBlocksReader.setPosition(aMiddle * Long.BYTES);
                final long aValue = mDiskDataBlocksReader.readLong();
                // Correct only because merge writes values in strictly ascending order.
                if (aValue < theValue) {
                    aLow = aMiddle + 1;
                } else if (aValue > theValue) {
                    aHigh = aMiddle - 1;
                } else {
                    return true;
                }
            }
            return false;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void spillToTheDisk() {
        try {
            // SORTING is reported nested inside SPILLING, and both are closed in finally blocks
            // even when the spill fails.
            mOperationTracker.onStart(OperationType.SPILLING);
            final List<BlockCursor> aCursors = new ArrayList<>();
            try {
                mOperationTracker.onStart(OperationType.SORTING);
                mMemoryHashTape.forEachBlock(theBlock -> {
                    // Points the shared table at this block; the count then comes from the block's
                    // header.
                    mTable.initOpenAddressing(theBlock);
                    final int aCount = mTable.getSlotsCount();
                    // Blocks with no values get no cursor.
                    if (aCount > 0) {
                        // BlockSorter and BlockCursor read only the first aCount longs of the
                        // block, so the used values must sit there after compactTable.
                        mTable.compactTable();
                        mBlockSorter.sort(theBlock, aCount);
                        // The block has been sorted in place, so it no longer works as a hash
                        // table; clearMemory below empties it.
                        aCursors.add(new BlockCursor(theBlock, aCount));
                    }
                });
            } finally {
                mOperationTracker.onDone(OperationType.SORTING);
            }
            // null means there is no extra single value to merge.
            merge(aCursors, null);
            // Memory is cleared only after merge returns; if merge throws, the blocks keep their
            // now-sorted values.
            mMemoryHashTape.clearMemory();
            // The chain's memory count is set to zero to match the emptied tape.
            chain().setMemoryElementsCount(0);
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    @Override
    public void spillLong(long theValue) {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            // The whole file is rewritten for one value. Example: a file of [3, 5] with value 4
            // becomes [3, 4, 5]; with value 5 it stays [3, 5].
            merge(new ArrayList<>(), theValue);
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * Merges the sorted blocks, the value (if any) and the current spill file into a new spill
     * file of distinct ascending longs, which replaces the current one.
     */
    private void merge(List<BlockCursor> theCursors, Long theValue) {
        // A min-heap of cursors ordered by their current value.
        final PriorityQueue<Cursor> aQueue = new PriorityQueue<>();
        for (BlockCursor aCursor : theCursors) {
            // Each block cursor is advanced once so its first value is current; the blocks passed
            // in always have a positive count, so that value exists.
            aCursor.advance();
            aQueue.add(aCursor);
        }
        if (theValue != null) {
            // A ValueCursor has its value from construction and needs no first advance.
            aQueue.add(new ValueCursor(theValue));
        }
        final File aOldFile = chain().getSpilledFile();
        final File aNewFile = SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());
        // Remembered because the finally block closes the reader, which must then be reopened on
        // the new file.
        final boolean aReaderOpened = mDiskDataBlocksReader.isActive();
        long aWritten = 0;
        try {
            if (aOldFile != null) {
                // The reader is pointed at the old file, which the file cursor then reads from
                // start to end.
                mDiskDataBlocksReader.setInput(aOldFile);
                final FileCursor aFileCursor = new FileCursor();
                // An empty old file adds no cursor.
                if (aFileCursor.advance()) {
                    aQueue.add(aFileCursor);
                }
            }
            mDiskDataBlocksWriter.setOutput(aNewFile);
            boolean aFirst = true;
            long aLast = 0;
            while (!aQueue.isEmpty()) {
                final Cursor aCursor = aQueue.poll();
                final long aValue = aCursor.mValue;
                // Output is ascending, so any duplicate equals the last value written; aFirst lets
                // the first value through even if it equals the initial 0 in aLast.
                if (aFirst || aValue != aLast) {
                    mDiskDataBlocksWriter.writeLong(aValue);
                    aWritten++;
                    aLast = aValue;
                    aFirst = false;
                }
                // A cursor goes back into the queue with its next value, or drops out when it has
                // none left.
                if (aCursor.advance()) {
                    aQueue.add(aCursor);
                }
            }
        } catch (IOException theE) {
            // On failure the new file is removed, and the old file and the chain's totals stay as
            // they were.
            SpillingUtil.deleteFile(aNewFile);
            throw Utilities.rethrow(theE);
        } finally {
            AutoCloser.close(mDiskDataBlocksWriter, mDiskDataBlocksReader);
        }
        // The old file is deleted only after the new one has been fully written and closed.
        SpillingUtil.deleteFile(aOldFile);
        chain().setSpilledFile(aNewFile);
        // The totals describe the new file alone. Example: 3 values written give 24 bytes and 3
        // elements.
        chain().setTotalSpilledBytes(aWritten * Long.BYTES);
        chain().setTotalSpilledElementsCount(aWritten);
        mOperationTracker.onSpilling(aWritten * Long.BYTES);
        if (aReaderOpened) {
            SpillingUtil.openDiskReader(mDiskDataBlocksReader, chain());
        }
    }

    @Override
    public void reset() {
        // A disposed set cannot be reset.
        if (mStatus == Status.DISPOSED) {
            throw new IllegalStateException("Collection has already been disposed");
        }
        // The reader and writer are closed before any file they may hold is deleted.
        AutoCloser.close(mDiskDataBlocksReader, mDiskDataBlocksWriter);
        mMemoryHashTape.clearMemory();
        SpillingUtil.deleteFile(chain().getSpilledFile());
        // Clearing the reference makes contains stop consulting the disk.
        chain().setSpilledFile(null);
        chain().reset();
        mStatus = Status.ACTIVE;
    }

    @Override
    public void dispose() {
        // The status is set before closing, so a later reset is refused.
        mStatus = Status.DISPOSED;
        AutoCloser.close(mDiskDataBlocksReader, mDiskDataBlocksWriter);
    }

    @Override
    public void setActive() {
        mStatus = Status.ACTIVE;
    }

    @Override
    public boolean isActive() {
        return mStatus == Status.ACTIVE;
    }

    @Override
    public boolean isOpened() {
        return mStatus == Status.OPENED;
    }

    @Override
    public boolean isIterating() {
        return mStatus == Status.ITERATING;
    }

    /**
     * A sorted source of longs for the merge; ties go to the earlier source.
     */
    private abstract static class Cursor implements Comparable<Cursor> {
        long mValue;

        /**
         * Moves to the next value.
         *
         * @return false when there is none
         */
        abstract boolean advance() throws IOException;

        @Override
        public int compareTo(Cursor theOther) {
            // Only the current values are compared; equal values from different sources are
            // written once whichever comes out first.
            return Long.compare(mValue, theOther.mValue);
        }
    }

    /**
     * Reads the first mCount longs of a block in order, 8 bytes apart.
     */
    private static final class BlockCursor extends Cursor {
        private final MemoryBlock mBlock;
        private final int mCount;
        private int mIndex;

        BlockCursor(MemoryBlock theBlock, int theCount) {
            mBlock = theBlock;
            mCount = theCount;
        }

        @Override
        boolean advance() {
            if (mIndex >= mCount) {
                return false;
            }
            // The long cast keeps index times 8 from overflowing int.
            mValue = mBlock.getLong((long) mIndex++ * Long.BYTES);
            return true;
        }
    }

    /**
     * A single value, current from the start.
     */
    private static final class ValueCursor extends Cursor {
        ValueCursor(long theValue) {
            mValue = theValue;
        }

        @Override
        boolean advance() {
            return false;
        }
    }

    /**
     * Reads the old spill file through the shared reader, which merge has pointed at that file.
     */
    private final class FileCursor extends Cursor {
        @Override
        boolean advance() throws IOException {
            // Stops at end of file, when fewer than 8 bytes remain.
            if (!mDiskDataBlocksReader.checkAvailable(Long.BYTES)) {
                return false;
            }
            mValue = mDiskDataBlocksReader.readLong();
            return true;
        }
    }

    /**
     * Sorts the first longs of a block in ascending order.
     */
    private static final class BlockSorter extends BaseQuickSorter {
        private MemoryBlock mBlock;
        private long mPivot;

        /**
         * The block is set for one sort and cleared afterwards, so the sorter keeps no reference
         * to it.
         */
        void sort(MemoryBlock theBlock, int theCount) {
            mBlock = theBlock;
            try {
                sort(0, theCount);
            } finally {
                mBlock = null;
            }
        }

        private long value(long theIndex) {
            return mBlock.getLong(theIndex * Long.BYTES);
        }

        @Override
        protected void readCurrent(long theIndex) {
            // The pivot value is cached, so each comparison reads only the other index.
            mPivot = value(theIndex);
        }

        @Override
        protected boolean isLessThanCurrent(long theIndex) {
            return value(theIndex) < mPivot;
        }

        @Override
        protected boolean isGreaterThanCurrent(long theIndex) {
            return value(theIndex) > mPivot;
        }

        @Override
        protected void swap(long theIndex1, long theIndex2) {
            // Swaps two longs through a temporary.
            final long aValue = value(theIndex1);
            mBlock.putLong(theIndex1 * Long.BYTES, value(theIndex2));
            mBlock.putLong(theIndex2 * Long.BYTES, aValue);
        }
    }
}
