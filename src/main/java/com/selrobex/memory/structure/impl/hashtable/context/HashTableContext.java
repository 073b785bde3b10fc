/*
 * A hash table's current key: hashes and partition id. Iterators and collectors read it, and reset
 * forgets the key.
 */
package com.selrobex.memory.structure.impl.hashtable.context;

/**
 * The key a hash table works on at the moment: its hashes and its partition.
 */
public interface HashTableContext {

    int getHashCode();

    int getPartitionHashCode();

    int getPartitionId();

    void setPartitionId(int thePartitionId);

    /**
     * Forgets the key.
     */
    void reset();
}
