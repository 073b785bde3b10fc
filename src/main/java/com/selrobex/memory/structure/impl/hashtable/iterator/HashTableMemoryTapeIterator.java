/*
 * Gives a hash table's in-memory keys, with their values, by handing every collaborator unchanged
 * to the aggregator's memory tape iterator, which does all the iterating; this class adds no state
 * or behaviour of its own.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.util.function.Supplier;

/**
 * The keys a hash table holds in memory, with their values.
 */
public final class HashTableMemoryTapeIterator extends AggregatorMemoryTapeIterator {

    /**
     * Every argument goes straight to the superclass, so any order or ownership rules it sets for
     * these objects hold here too; the hash table context has both its key and value types fixed
     * to MemoryBlock.
     */
    public HashTableMemoryTapeIterator(ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable, PartitionsArea thePartitionsArea,
                                       MemoryBlockAddressArea theOverFlowPartitionsArea, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                       ConventionalHashTableContext<MemoryBlock, MemoryBlock> theHashTableContext, MemoryContext theMemoryContext) {
        super(theOpenAddressingTable, thePartitionsArea, theOverFlowPartitionsArea, theDataMemoryBlockChainSupplier, theHashTableContext, theMemoryContext);
    }
}
