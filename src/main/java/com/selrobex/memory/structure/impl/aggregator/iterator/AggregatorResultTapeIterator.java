package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

/**
 * One value of each key of a hash table: the spilled keys not held in memory (which the assembler
 * tells), then the keys in memory.
 */
public final class AggregatorResultTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput> {

    private final AggregatorAssembler mAssembler;
    private final FileReader mDiskDataBlocksReader;
    private final ConventionalSegmentedTapeIterator mIterator;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    public AggregatorResultTapeIterator(AggregatorAssembler theAssembler, FileReader theDiskDataBlocksReader, ConventionalSegmentedTapeIterator theIterator,
                                        Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        mAssembler = theAssembler;
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mIterator = theIterator;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
    }

    @Override
    protected boolean hasNext0() {
        while (mIterator.nextSegment()) {
            if (!mIterator.hasNext()) {
                continue;
            }
            final HashTableTapeElementInput aValue = mIterator.next();
            if (mIterator.isSpilledSegment() && mAssembler.containsInMemory(mIterator.getHashCode(), mIterator.getPartitionHashCode(), aValue)) {
                continue;
            }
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
