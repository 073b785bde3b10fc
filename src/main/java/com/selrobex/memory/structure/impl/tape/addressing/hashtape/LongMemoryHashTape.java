/*
 * Declares the calls of an in-memory set of longs. createTape and calculateDefaultPartitionCount
 * prepare the partitions. Each value then goes through initContext, after which partition lookup,
 * the threshold check, allocation, overflow and the membership test act on that value's partition.
 * forEachBlock and clearMemory act on all partitions at once, and getTapeArea exposes the area
 * behind them.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.LongOpenAddressingTable;

import java.util.function.Consumer;

/**
 * The in-memory part of a set of longs: partitions of open-addressing tables, each a chain of a
 * partition block and overflow blocks. {@link #initContext(long)} picks the partition of a value;
 * the other methods work on that partition.
 */
public interface LongMemoryHashTape {

    /**
     * Prepares the partitions; no memory is taken yet.
     */
    void createTape();

    /**
     * Sizes the partitions for about theEstimatedKeysCount values, as long as none is in use.
     */
    void calculateDefaultPartitionCount(int theEstimatedKeysCount);

    /**
     * Selects the partition of theValue; every per-partition method below uses it until the next
     * call.
     */
    void initContext(long theValue);

    /**
     * @return the block of the value's partition, null while it has none
     */
    MemoryBlock getPartition();

    /**
     * @return the table of the last block of the partition, where new values go
     */
    LongOpenAddressingTable getInitiatedOpenAddressingTable();

    /**
     * @return true while the last block of the partition has room
     */
    boolean checkExpansionThreshold();

    /**
     * Takes a block for the value's partition.
     *
     * @return false when no memory is left
     */
    boolean allocatePartition();

    /**
     * Chains an overflow block to the value's partition.
     *
     * @return false when no memory is left
     */
    boolean addOverflowBlock();

    /**
     * @return true if the value is in the memory of its partition
     */
    boolean containsInMemory(long theValue);

    /**
     * Calls theConsumer with every partition and overflow block.
     */
    void forEachBlock(Consumer<MemoryBlock> theConsumer);

    /**
     * Empties the tables and gives the overflow blocks back.
     */
    void clearMemory();

    /**
     * The area holding the partition blocks.
     */
    PartitionsArea getTapeArea();
}
