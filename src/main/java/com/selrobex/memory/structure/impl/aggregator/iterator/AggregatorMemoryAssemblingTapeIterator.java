/*
 * Gives an AggregatorMemoryTapeIterator under its own final type; every behaviour, including the
 * block-by-block walk over memory keys and containsKey, which tells whether a key is held in
 * memory, comes from the superclass unchanged.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.util.function.Supplier;

/**
 * The keys a hash table holds in memory, which an assembler merges with the spilled ones; it also
 * tells whether a key is held in memory.
 */
public final class AggregatorMemoryAssemblingTapeIterator extends AggregatorMemoryTapeIterator {

    public AggregatorMemoryAssemblingTapeIterator(PartitionsArea thePartitionsArea, MemoryBlockAddressArea theOverFlowPartitionsArea,
                                                  HashComparator theHashComparator, ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                                                  Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                                  ConventionalHashTableContext theHashTableContext, MemoryContext theMemoryContext) {
        // The superclass takes the open addressing table first and the partitions areas after it,
        // so the arguments are passed in a different order; the superclass compares keys with the
        // comparator the table returns.
        super(theOpenAddressingTable, thePartitionsArea, theOverFlowPartitionsArea, theDataMemoryBlockChainSupplier, theHashTableContext, theMemoryContext);
    }
}
