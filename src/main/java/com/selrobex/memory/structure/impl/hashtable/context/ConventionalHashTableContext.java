/*
 * Holds the current key as mutable state shared by a hash table and its iterators. It carries the
 * key reader, both hash codes, the partition id and the partition block. Every set and reset
 * increments mVersion, which iterators compare with the value they last saw to detect that the key
 * has changed.
 */
package com.selrobex.memory.structure.impl.hashtable.context;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.util.Utilities;

/**
 * The key a hash table of byte elements works on: its reader, its hashes, its partition and the
 * partition's block.
 *
 * @param <P> the type of the partition block
 * @param <O> the type of the overflow blocks
 */
public class ConventionalHashTableContext<P extends MemoryBlock, O extends MemoryBlock> implements HashTableContext {

    private ByteReader mKeyReader;
    private int mHashCode;
    private int mPartitionHashCode;
    /**
     * Utilities.DUMMY_INDEX marks that no partition has been chosen yet.
     */
    private int mPartitionId = Utilities.DUMMY_INDEX;
    private P mPartition;
    /**
     * Counts the keys set, so iterators over the key's values see when the key changed.
     */
    private long mVersion;

    /**
     * The version starts at 0, so the first set makes it 1. setPartitionId and setPartition do not
     * change the version.
     */
    public void set(ByteReader theKeyReader, int theHashCode, int thePartitionHashCode, int thePartitionId, P thePartition) {
        mKeyReader = theKeyReader;
        mHashCode = theHashCode;
        mPartitionHashCode = thePartitionHashCode;
        mPartitionId = thePartitionId;
        mPartition = thePartition;
        mVersion++;
    }

    /**
     * @return a number that changes each time a key is set or the context is reset
     */
    public long getVersion() {
        return mVersion;
    }

    public ByteReader getKeyReader() {
        return mKeyReader;
    }

    @Override
    public int getHashCode() {
        return mHashCode;
    }

    @Override
    public int getPartitionHashCode() {
        return mPartitionHashCode;
    }

    @Override
    public int getPartitionId() {
        return mPartitionId;
    }

    @Override
    public void setPartitionId(int thePartitionId) {
        mPartitionId = thePartitionId;
    }

    /**
     * @return the block of the key's partition, null while it has none
     */
    public P getPartition() {
        return mPartition;
    }

    /**
     * Changing the partition does not change the version, so iterators do not start over.
     */
    public void setPartition(P thePartition) {
        mPartition = thePartition;
    }

    @Override
    public void reset() {
        mKeyReader = null;
        mHashCode = 0;
        mPartitionHashCode = 0;
        mPartitionId = Utilities.DUMMY_INDEX;
        mPartition = null;
        // Resetting also counts as a change, so an iterator started before the reset starts over.
        mVersion++;
    }
}
