/*
 * Writes a hash table's keys segment by segment to an output collector, dropping any spilled key
 * that the in-memory tape also holds. resetTo must run before assembleAll: it stores the tape
 * iterator and the collector and rewinds the iterator, and dispose clears both again. The
 * in-memory check goes through the dependent iterator given at construction. aggregateUniqueKeys
 * switches between copying one value per key and copying the segment's full record count.
 */
package com.selrobex.memory.structure.impl.hashtable.assembler;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

/**
 * Assembles the keys of a hash table from the spilled ones and those in memory (the dependent
 * iterator), each key once: a spilled key also held in memory is left to the memory one.
 */
public final class DoubleIteratorHashTableAssembler implements AggregatorAssembler {

    /**
     * Only consulted when it is an AggregatorMemoryTapeIterator; any other kind makes
     * containsInMemory answer false, so every spilled key is then copied.
     */
    private final ConventionalSegmentedTapeIterator mDependentIterator;
    /**
     * Set at construction and replaced by aggregateUniqueKeys; each assembleAll reads it afresh.
     */
    private boolean mKeyUniqueness;
    private ConventionalSegmentedTapeIterator mIterator;
    private AggregatorOutputCollector mOutputCollector;

    public DoubleIteratorHashTableAssembler(ConventionalHashTableContext theHashTableContext, PartitionsArea thePartitionsArea,
                                            MemoryContext theMemoryContext, ConventionalSegmentedTapeIterator theDependentIterator,
                                            Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, boolean theKeyUniqueness) {
        mDependentIterator = theDependentIterator;
        mKeyUniqueness = theKeyUniqueness;
    }

    @Override
    public void resetTo(ConventionalSegmentedTapeIterator theIterator, AggregatorOutputCollector theOutputCollector) {
        mIterator = theIterator;
        mOutputCollector = theOutputCollector;
        // Rewinds so that the next assembleAll starts from the first segment.
        mIterator.reset();
    }

    /**
     * Copies every key's segment: its header, then its values (one in unique keys mode). A spilled
     * key also held in memory is skipped, and a segment with no values too.
     */
    @Override
    public void assembleAll() {
        while (mIterator.nextSegment()) {
            if (!mIterator.hasNext()) {
                continue;
            }
            final HashTableTapeElementInput aFirst = mIterator.next();
            // The first element serves as the key for the lookup, and only spilled segments are
            // checked, so in-memory segments are always copied.
            if (mIterator.isSpilledSegment() && containsInMemory(mIterator.getHashCode(), mIterator.getPartitionHashCode(), aFirst)) {
                continue;
            }
            // For example, a segment of 3 records announces 3 and copies all three in normal mode,
            // but announces 1 and copies only the first in unique keys mode.
            final long aRecords = mKeyUniqueness ? 1L : mIterator.getRecordsCount();
            mOutputCollector.collectSegment(mIterator.getHashCode(), mIterator.getPartitionHashCode(), aRecords);
            mOutputCollector.collect(aFirst);
            long aCollected = 1;
            // Stops at the announced count or when the segment runs out, whichever comes first;
            // the first element already counts as one.
            while (aCollected < aRecords && mIterator.hasNext()) {
                final HashTableTapeElementInput aValue = mIterator.next();
                mOutputCollector.collect(aValue);
                aCollected++;
            }
        }
    }

    @Override
    public void aggregateUniqueKeys(boolean theKeyUniqueness) {
        mKeyUniqueness = theKeyUniqueness;
    }

    /**
     * Hash tables fold no values.
     */
    @Override
    public void setFunctor(Functor theFunctor, long theValuePosition) {
    }

    @Override
    public boolean containsInMemory(int theHashCode, int thePartitionHashCode, ByteReader theElement) {
        return mDependentIterator instanceof AggregatorMemoryTapeIterator
               && ((AggregatorMemoryTapeIterator) mDependentIterator).containsKey(theHashCode, thePartitionHashCode, theElement);
    }

    @Override
    public void dispose() {
        mIterator = null;
        mOutputCollector = null;
    }
}
