/*
 * Wires a hash tape of byte keys to a spilling part, which holds spilled keys and answers lookups.
 * The spill hooks of the tape route whole-memory spills and single keys to that part. The part
 * must be started for lookups. contains opens it for one call when nobody has, then closes it
 * again, while start and stop keep it open across many calls. A put made while the part is
 * iterating first switches the part back before the key goes to the tape.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashCollection;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedAddressingHashTape;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;

import java.io.IOException;

/**
 * Base of the hash collections of byte elements: the hash tape holds the keys in memory, the
 * spilling part moves them to the spill files (sorted by partition) and answers the lookups that
 * reach them. Keys are put while the collection is stopped; lookups need it started.
 *
 * @param <T> the collection type
 * @param <S> the spilling part type
 */
public abstract class BaseConventionalHashTable<T extends Collection, S extends ConventionalSpillingSupportedHashCollection>
        extends ConventionalSpillingSupportedAddressingHashTape<T> {

    /**
     * Bytes a key takes on average, for sizing the partitions.
     */
    private static final int ESTIMATED_KEY_SIZE = 48;

    protected final S mSpillingSupportHashTable;
    /**
     * One flag per instance: it records whether the running lookup opened the collection itself,
     * so finishLookUp closes only what it opened.
     */
    private boolean mStartedForLookUp;

    protected BaseConventionalHashTable(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator,
                                        CollectionFactory<T> theCollectionFactory, int theEstimatedKeysCount, OperationTracker theOperationTracker) {
        // The partition count comes from the memory context, the expected key count and 48 bytes
        // per key. It is worked out before super() runs, because the tape is built with it.
        super(theSpillingBufferSize, theMemoryContext, HashTableUtil.calculatePartitionCount(theMemoryContext, theEstimatedKeysCount, ESTIMATED_KEY_SIZE),
              theDefaultComparator, theCollectionFactory, theOperationTracker);
        // If the spilling part cannot be created, dispose releases what super() allocated, and the
        // error is rethrown. dispose tolerates the field still being null here.
        try {
            mSpillingSupportHashTable = createSpillingSupportHashTable(mMemoryHashTape, mOperationTracker);
        } catch (Throwable t) {
            dispose();
            throw t;
        }
    }

    protected abstract S createSpillingSupportHashTable(ConventionalMemoryHashTape theMemoryHashTape, OperationTracker theOperationTracker);

    /**
     * Opens the collection for lookups.
     */
    public void start() {
        mSpillingSupportHashTable.start();
    }

    /**
     * Ends the lookups; keys may be put again.
     */
    public void stop() {
        mSpillingSupportHashTable.stop();
    }

    /**
     * Opens the collection for one lookup if it is not open.
     */
    protected void startLookUp() {
        // A collection already opened by start() is left open after the lookup; only one this call
        // opens is closed again.
        mStartedForLookUp = !mSpillingSupportHashTable.isOpened();
        if (mStartedForLookUp) {
            mSpillingSupportHashTable.start();
        }
    }

    /**
     * Closes the collection again if the lookup opened it.
     */
    protected void finishLookUp(boolean theResult) {
        if (mStartedForLookUp) {
            // The flag is cleared before stop, so it is clear even if stop throws.
            mStartedForLookUp = false;
            mSpillingSupportHashTable.stop();
        }
    }

    public boolean contains(ByteReader theKeyReader) {
        boolean aResult = true;
        try {
            // startLookUp runs inside try, so a start that fails after setting the flag still
            // reaches finishLookUp, which calls stop.
            startLookUp();
            aResult = mSpillingSupportHashTable.contains(theKeyReader);
            return aResult;
        } finally {
            finishLookUp(aResult);
        }
    }

    /**
     * @return one element of each key
     */
    public TapeIterator<?> keys() {
        return mSpillingSupportHashTable.keys();
    }

    @Override
    public void put(ByteReader theReader) throws IOException {
        // During iteration the spilling part's memory tables are restored and the part made active
        // again before the key is passed to the tape.
        if (mSpillingSupportHashTable.isIterating()) {
            mSpillingSupportHashTable.restoreMemoryTables();
            mSpillingSupportHashTable.setActive();
        }
        super.put(theReader);
    }

    @Override
    protected void spillTapeToTheDisk() {
        // Called by the tape when memory has no room; the whole memory goes to the spilling part.
        mSpillingSupportHashTable.spillToTheDisk();
    }

    @Override
    protected void spillBlob(ByteReader theReader) throws IOException {
        // A single key is spilled with the hash and partition hash that the memory tape reports at
        // this moment.
        mSpillingSupportHashTable.spillBlob(theReader, mMemoryHashTape.getHashCode(), mMemoryHashTape.getPartitionHashCode());
    }

    /**
     * Removes all keys, in memory and on disk.
     */
    public void reset() {
        mSpillingSupportHashTable.reset();
    }

    @Override
    public void dispose() {
        // The spilling part is disposed before super, and the null check covers a constructor that
        // failed before the field was assigned.
        AutoCloser.close(() -> {
            if (mSpillingSupportHashTable != null) {
                mSpillingSupportHashTable.dispose();
            }
        }, super::dispose);
    }
}
