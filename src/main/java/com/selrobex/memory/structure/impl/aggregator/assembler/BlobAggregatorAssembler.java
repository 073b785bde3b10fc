/*
 * Gives the base merge a fold step that always throws. With an associative functor, a spilled key
 * found in the dependent therefore fails instead of folding. The unique-key and plain list merges
 * of the base class work unchanged.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.function.Supplier;

/**
 * Merges an aggregator's spill file with an element too large for its memory (the dependent
 * iterator), which goes with the spilled elements of its key. Such an element is read from its
 * reader, so it cannot be folded with a functor.
 */
public final class BlobAggregatorAssembler extends BaseAggregatorAssembler {

    /**
     * Takes the same arguments as DoubleIteratorAggregatorAssembler but keeps only the dependent
     * iterator.
     */
    public BlobAggregatorAssembler(ConventionalHashTableContext<MemoryBlock, MemoryBlock> theHashTableContext, PartitionsArea thePartitionsArea,
                                   MemoryContext theMemoryContext, ConventionalSegmentedTapeIterator theDependentIterator,
                                   Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        super(theDependentIterator);
    }

    /**
     * Reached from merge only when isFolding is true and a spilled key matched the dependent's
     * element. The exception leaves assembleAll, whose finally clears the merged set.
     */
    @Override
    protected void fold(HashTableTapeElementInput theSpilled) {
        throw new UnsupportedOperationException("An element larger than the memory is not folded with a functor");
    }
}
