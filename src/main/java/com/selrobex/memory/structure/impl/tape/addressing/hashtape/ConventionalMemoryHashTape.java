/*
 * Adds to the generic hash tape what a byte-keyed table needs: comparators, access to the data
 * area's chain, and per-key state. Callers run initContext first. The hash codes, the partition,
 * the initiated table and the threshold check then all refer to that key until the next
 * initContext. When the threshold check fails, resize makes room.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.util.function.Supplier;

/**
 * The in-memory part of a hash table of byte elements.
 */
public interface ConventionalMemoryHashTape extends MemoryHashTape<ConventionalOpenAddressingTable<MemoryBlock>, ConventionalHashTableContext> {

    Comparator getDefaultComparator();

    HashComparator getHashComparator();

    Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier();

    /**
     * Takes the key from the reader (its hashes, its partition) for the calls that follow.
     */
    void initContext(ByteReader theReader);

    /**
     * Hash of the key from the last initContext; it has meaning only after that call.
     */
    int getHashCode();

    /**
     * Partition hash of that same key, which is what chooses its partition.
     */
    int getPartitionHashCode();

    /**
     * @return the block of the key's partition, null while it has none
     */
    MemoryBlock getPartition();

    /**
     * @return the table on the key's partition block, where new keys go
     */
    ConventionalOpenAddressingTable<MemoryBlock> getInitiatedOpenAddressingTable();

    /**
     * @return true while the key's partition block has room
     */
    boolean checkExpansionThreshold();

    /**
     * Makes room for a new key in its partition: takes the partition block, or moves a full one's
     * keys to an overflow block.
     *
     * @return false when no memory is left
     */
    boolean resize();
}
