package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;

import java.util.function.Supplier;

/**
 * A sortable address tape whose slots point into the block chain of a data area and are ordered
 * with a comparator of type C.
 *
 * @param <C> the comparator type
 */
public interface ConventionalMemorySortableTape<C> extends MemoryAddressingSortableTape<MemoryBlockAddressArea> {

    /**
     * @return the supplier of the data area's block chain
     */
    Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier();
}
