package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;

/**
 * Reads the longs of the elements of one long held in memory by a tape area, from an address on.
 */
public final class LongMemoryAddressableTapeIterator extends BaseLongMemoryAddressableTapeIterator implements LongAddressableTapeIterator {

    public LongMemoryAddressableTapeIterator(MemoryContext theMemoryContext, MemoryBlocksDataArea theTapeArea) {
        super(theTapeArea, 1);
    }
}
