/*
 * Declares a linear-probing hash table laid out in fixed-size slots of some memory. It can switch
 * between tables at different addresses of that memory. It tracks capacity, used slots and an
 * expansion threshold that callers check before inserting. It can also be compacted into a plain
 * run of used slots, which ends its use as a hash table.
 */
package com.selrobex.memory.structure.openaddressing;

import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * A hash table with open addressing (linear probing) laid out in fixed-size slots of some memory.
 *
 * @param <M> the memory the table lies in
 */
public interface OpenAddressingTable<M extends MemoryAccessor> {

    /**
     * @return the address of the table in its memory
     */
    int baseTableAddress();

    /**
     * Makes the table at theAddress of the current memory the one that later calls act on.
     */
    void switchToAddress(int theAddress);

    /**
     * Lays out a new, empty table and switches to it.
     *
     * @return its address
     */
    long switchToNew();

    void setMemoryAccessor(M theMemoryAccessor);

    M getMemoryAccessor();

    /**
     * Switches to the table at the start of theMemoryAccessor.
     */
    void initOpenAddressing(M theMemoryAccessor);

    int getTableCapacity();

    /**
     * @return how many slots may be used before the table counts as full
     */
    int getExpansionThreshold();

    /**
     * @return the used slots
     */
    int getSlotsCount();

    /**
     * @return true while the table has room under its expansion threshold
     */
    boolean checkExpansionThreshold();

    /**
     * Moves the used slots to the start of the table; the table is no longer a hash table after.
     */
    void compactTable();
}
