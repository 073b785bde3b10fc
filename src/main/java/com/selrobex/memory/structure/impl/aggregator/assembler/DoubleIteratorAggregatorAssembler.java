/*
 * Reads and writes the in-memory data chain through a MemoryBlockChainByteReaderWriterImpl, whose
 * positions are addresses in that chain. An ElementWrapper around it lets a functor treat the
 * element as both reader and writer. Folding thus rewrites the memory element that the dependent
 * iterator then hands to the collector.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.accessor.ElementWrapper;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Merges an aggregator's spill file with the keys it holds in memory (the dependent iterator); with
 * a functor, a spilled element is folded into the memory element of its key, in place.
 */
public final class DoubleIteratorAggregatorAssembler extends BaseAggregatorAssembler {

    private final MemoryBlockChainByteReaderWriter mData;
    private final ElementWrapper mElement;

    public DoubleIteratorAggregatorAssembler(ConventionalHashTableContext<MemoryBlock, MemoryBlock> theHashTableContext, PartitionsArea thePartitionsArea,
                                             MemoryContext theMemoryContext, ConventionalSegmentedTapeIterator theDependentIterator,
                                             Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        super(theDependentIterator);
        // The supplier is passed on, so the chain is looked up at each access rather than fixed
        // here.
        mData = new MemoryBlockChainByteReaderWriterImpl(theDataMemoryBlockChainSupplier, theMemoryContext);
        mElement = new ElementWrapper(mData);
    }

    @Override
    protected void fold(HashTableTapeElementInput theSpilled) throws IOException {
        // The segment address is where the element starts in the chain: a long length, then the
        // element bytes.
        final long aSegment = mDependentIterator.getSegmentAddress();
        mData.setPosition(aSegment);
        // Reading the length also moves the cursor past it, to aSegment + 8.
        mElement.mLength = mData.readLong();
        // Positions are absolute in the chain: a segment at 4096 with value position 12 has its
        // values at 4096 + 8 + 12 = 4116. They are folded in place with the spilled values at
        // offset 12.
        mFunctor.accept(mElement, aSegment + Long.BYTES + mValuePosition, theSpilled, mValuePosition);
    }
}
