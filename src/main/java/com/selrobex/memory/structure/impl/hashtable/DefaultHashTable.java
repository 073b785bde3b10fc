/*
 * Builds a spilling hash table that keeps every element added under a key, on top of the shared
 * conventional base. The constructors pass the spilling buffer size, memory context, comparator,
 * estimated key count and tracker up to the base, then switch the memory hash tape out of
 * uniqueness mode. The base builds its spilling table through createSpillingSupportHashTable, from
 * its own disk writers, readers and block chain factory. Lookups go straight to that spilling
 * table.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashTable;
import com.selrobex.memory.structure.impl.hashtable.spilling.impl.SpillingSupportedHashTableImpl;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.util.Utilities;

/**
 * A hash table of byte elements that spills to disk: elements equal by the comparator share a key,
 * and a lookup gives all the elements of the key.
 */
public final class DefaultHashTable extends BaseConventionalHashTable<HashTable, ConventionalSpillingSupportedHashTable> implements HashTable {

    /**
     * Use this when the key count can be estimated ahead. The collection factory is left null, as
     * in every public constructor.
     */
    public DefaultHashTable(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator, int theEstimatedKeysCount,
                            OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theDefaultComparator, null, theEstimatedKeysCount, theOperationTracker);
    }

    /**
     * Without an estimate, Utilities.DUMMY_INDEX goes to the base as the key count.
     */
    public DefaultHashTable(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator, OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theDefaultComparator, null, Utilities.DUMMY_INDEX, theOperationTracker);
    }

    /**
     * Also uses OperationTracker.DEFAULT, so spilling is reported to the default tracker.
     */
    public DefaultHashTable(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator) {
        this(theSpillingBufferSize, theMemoryContext, theDefaultComparator, null, Utilities.DUMMY_INDEX, OperationTracker.DEFAULT);
    }

    DefaultHashTable(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator, CollectionFactory<HashTable> theCollectionFactory,
                     int theEstimatedKeysCount, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theDefaultComparator, theCollectionFactory, theEstimatedKeysCount, theOperationTracker);
        // This runs after the base constructor has built mMemoryHashTape. With it, elements equal
        // by the comparator are all kept under one key rather than collapsed into one, so a lookup
        // can return several.
        mMemoryHashTape.setUniquenessMode(false);
    }

    @Override
    public void createHashTable() {
        create();
    }

    @Override
    public HashTableTapeIterator lookUpByKey(ByteReader theKeyReader) {
        return mSpillingSupportHashTable.lookUpByKey(theKeyReader);
    }

    @Override
    protected ConventionalSpillingSupportedHashTable createSpillingSupportHashTable(ConventionalMemoryHashTape theMemoryHashTape, OperationTracker theOperationTracker) {
        // The base calls this hook with its memory tape and tracker. Everything else comes from
        // fields the base has already set up: buffer size, data and addressing file writers and
        // readers, memory context and block chain factory.
        return new SpillingSupportedHashTableImpl(mSpillingBufferSize, mDiskDataBlocksWriter, mDiskDataBlocksReader,
                                                  mAddressingSpaceDefaultFileWriter, mAddressingSpaceDefaultFileReader, theMemoryHashTape, mMemoryContext,
                                                  mMemoryBlockChainFactory, theOperationTracker);
    }

    @Override
    protected HashTable getCollection() {
        // The table is its own collection, so the base's collection calls act on this instance.
        return this;
    }
}
