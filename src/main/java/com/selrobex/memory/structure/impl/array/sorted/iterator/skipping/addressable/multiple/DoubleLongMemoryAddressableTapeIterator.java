package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;

/**
 * Reads the longs of the elements of two longs held in memory by a tape area, from an address on.
 */
public final class DoubleLongMemoryAddressableTapeIterator extends BaseLongMemoryAddressableTapeIterator implements DoubleLongAddressableTapeIterator {

    public DoubleLongMemoryAddressableTapeIterator(MemoryContext theMemoryContext, MemoryBlocksDataArea theTapeArea) {
        super(theTapeArea, 2);
    }
}
