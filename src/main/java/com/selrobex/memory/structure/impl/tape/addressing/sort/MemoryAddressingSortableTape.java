package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.memory.structure.DataArea;

/**
 * A sortable tape of the addresses of elements kept in a data area.
 *
 * @param <D> the area type
 */
public interface MemoryAddressingSortableTape<D extends DataArea> extends MemorySortableTape<D> {

    /**
     * @return true if the index that covers all the elements is built: the disk index once
     * elements were spilled, the memory index before
     */
    boolean isIndexBuilt();

    /**
     * @return the number of slots in memory, one per element in memory
     */
    long getMemoryElementsCount();
}
