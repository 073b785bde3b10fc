/*
 * Generic contract for the memory side of a hash table, parameterized by table type and context
 * type. One table object is shared and pointed at whichever block is in use. The context holds the
 * current key's partition, and restoreHashTableContext recomputes that partition from the key. The
 * reset calls empty a single partition, all of them, or just the pending put cell.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.HashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;

/**
 * The in-memory part of a hash table: partitions of open-addressing tables, each a partition block
 * and the overflow blocks it filled before.
 *
 * @param <OT> the open-addressing table type
 * @param <HC> the context type
 */
public interface MemoryHashTape<OT extends OpenAddressingTable<MemoryBlock>, HC extends HashTableContext> {

    /**
     * Memory context the tape was built with.
     */
    MemoryContext getMemoryContext();

    /**
     * Area holding one block per partition, or none for a partition not yet allocated.
     */
    PartitionsArea getTapeArea();

    /**
     * Area of the overflow blocks that full partitions move their contents into.
     */
    MemoryBlockAddressArea getOverFlowPartitionsArea();

    /**
     * @return the table, which each user points at the block it works on
     */
    OT getOpenAddressingTable();

    /**
     * State of the current key: its hashes, partition id and partition block.
     */
    HC getHashTableContext();

    /**
     * Sets the context's partition back to that of its key.
     */
    void restoreHashTableContext();

    /**
     * @return the partition of the context's key
     */
    int getPartitionId();

    /**
     * @return the block of the partition, null while it has none
     */
    MemoryBlock getPartition(int thePartitionId);

    /**
     * Empties the table of the partition block.
     */
    void resetPartition(MemoryBlock thePartition);

    /**
     * Empties every partition and forgets what was spilled of them.
     */
    void resetPartitions();

    /**
     * Forgets the cell noted for the next put.
     */
    void resetPartitionPayLoad(MemoryBlock thePartition);
}
