/*
 * Turns a segmented iterator, whose segments are keys, into a flat iterator of elements. In the
 * default mode each step moves to the next key and hands out only its first value. It skips any
 * spilled key that the assembler reports as also held in memory, so that key comes from its memory
 * segment alone. In all-values mode every element of each segment is given in turn, with no such
 * check. hasNext0 does the work and stores the element, which next0 returns; closing closes the
 * segmented iterator and the disk reader, and disposing also disposes the segmented iterator.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

/**
 * One value of each key of a hash table: the spilled keys not held in memory (which the assembler
 * tells), then the keys in memory.
 */
public final class AggregatorResultTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput>
        implements ConventionalHashTableTapeIterator<HashTableTapeElementInput> {

    private final AggregatorAssembler mAssembler;
    private final FileReader mDiskDataBlocksReader;
    private final ConventionalSegmentedTapeIterator mIterator;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    /**
     * Whether every value of each key is given (an aggregator's elements, whose keys are each in
     * one place) rather than one value of each key.
     */
    private final boolean mAllValues;
    /**
     * True once nextSegment has succeeded and that segment's elements are being read; false before
     * the first segment, after reset and after the last, so hasNext is never asked of a segment
     * not yet entered.
     */
    private boolean mInSegment;

    public AggregatorResultTapeIterator(AggregatorAssembler theAssembler, FileReader theDiskDataBlocksReader, ConventionalSegmentedTapeIterator theIterator,
                                        Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        mAssembler = theAssembler;
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mIterator = theIterator;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mAllValues = false;
    }

    /**
     * An iterator over every value of each key, key by key, for keys each held in one place: all in
     * the spill file, or all in memory.
     */
    public AggregatorResultTapeIterator(AggregatorAssembler theAssembler, FileReader theDiskDataBlocksReader, ConventionalSegmentedTapeIterator theIterator,
                                        Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, boolean theAllValues) {
        mAssembler = theAssembler;
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mIterator = theIterator;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mAllValues = theAllValues;
    }

    /**
     * Gets the next element across segment boundaries: when the current segment runs out it moves
     * to the next one and tries again, so empty segments are passed over; it ends only when
     * nextSegment reports no more keys.
     */
    private boolean nextValue() {
        while (true) {
            if (mInSegment && mIterator.hasNext()) {
                final HashTableTapeElementInput aValue = mIterator.next();
                aValue.reset();
                mTapeElementInput = aValue;
                return true;
            }
            if (!mIterator.nextSegment()) {
                mInSegment = false;
                return false;
            }
            mInSegment = true;
        }
    }

    @Override
    protected boolean hasNext0() {
        if (mAllValues) {
            return nextValue();
        }
        // Every call moves to a new key, so any values after the first of the previous key are
        // passed over, and a segment with no element is skipped.
        while (mIterator.nextSegment()) {
            if (!mIterator.hasNext()) {
                continue;
            }
            final HashTableTapeElementInput aValue = mIterator.next();
            if (mIterator.isSpilledSegment() && mAssembler.containsInMemory(mIterator.getHashCode(), mIterator.getPartitionHashCode(), aValue)) {
                continue;
            }
            // The reset comes after the assembler's check, which is given this same element to
            // compare with.
            aValue.reset();
            mTapeElementInput = aValue;
            return true;
        }
        return false;
    }

    @Override
    protected HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    protected void reset0() {
        mInSegment = false;
        mIterator.reset();
    }

    @Override
    protected void close0() {
        mIterator.close();
        AutoCloser.close(mDiskDataBlocksReader);
    }

    @Override
    protected void dispose0() {
        close0();
        mIterator.dispose();
    }
}
