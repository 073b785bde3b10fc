/*
 * Adds a separate data file reader to the index search, so that elements found through the index
 * can be read from the spill file. The index source still comes from the BinaryIndex through the
 * parent's init. The data reader is opened right after that, on whatever chain the supplier
 * returns at that moment. The search itself reads only the index.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.SpillingUtil;

import java.util.function.Supplier;

/**
 * Searches the disk index of a spilled sorted array. The data file reader, which the found
 * elements are read with, is opened on the array's spill file when the search starts.
 */
public final class LongOptimizedDiskBinarySearcher extends LongOptimizedBinarySearcher {

    private final FileReader mDataFileReader;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    public LongOptimizedDiskBinarySearcher(MemoryContext theMemoryContext, FileReader theDataFileReader,
                                           Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, MemoryBlockChainFactory theMemoryBlockChainFactory,
                                           SortOrder theDirection, LongComparator theComparator) {
        super(theDirection, theComparator);
        mDataFileReader = theDataFileReader;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
    }

    @Override
    public void init(BinaryIndex theBinaryIndex) {
        super.init(theBinaryIndex);
        // The supplier is asked on every init, so the chain used is the one current at that time
        // rather than one captured at construction.
        SpillingUtil.openDiskReader(mDataFileReader, mDataMemoryBlockChainSupplier.get());
    }
}
