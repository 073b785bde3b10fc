/*
 * Chains two iterators over one key's values into one tape. hasNext chooses which source the next
 * call to next reads from and records that choice in a shared field, and next, reset and close all
 * work from it. The disk flag decides whether the disk iterator is asked for values, reset or
 * closed at all.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;

import java.util.NoSuchElementException;

/**
 * Iterates over the values of a key of a hash table: those in memory, then, once the table
 * spilled, those in the spill files.
 */
public final class HashTableTapeIterator implements TapeIterator<TapeElementInput> {

    private final DiskTapeIterator mDiskIterator;
    private final MemoryTapeIterator mMemoryIterator;
    private boolean mUseDisk;
    /**
     * The source chosen by the last hasNext, or null when none is chosen yet or its value was just
     * taken.
     */
    private TapeIterator<?> mCurrent;

    public HashTableTapeIterator(DiskTapeIterator theDiskIterator, MemoryTapeIterator theMemoryIterator) {
        mDiskIterator = theDiskIterator;
        mMemoryIterator = theMemoryIterator;
    }

    public void setUseDisk(boolean theUseDisk) {
        mUseDisk = theUseDisk;
    }

    /**
     * Moves to the next value: the memory's first, then the disk's.
     */
    @Override
    public boolean hasNext() {
        // Memory is checked again on every call, not only until it first runs dry, so memory
        // values win whenever there are any.
        if (mMemoryIterator.hasNext()) {
            mCurrent = mMemoryIterator;
            return true;
        }
        if (mUseDisk && mDiskIterator.hasNext()) {
            mCurrent = mDiskIterator;
            return true;
        }
        mCurrent = null;
        return false;
    }

    @Override
    public TapeElementInput next() {
        // A caller that skips hasNext still gets a value, because hasNext runs here to choose the
        // source; this throws only when both sources are empty.
        if (mCurrent == null && !hasNext()) {
            throw new NoSuchElementException();
        }
        final TapeIterator<?> aCurrent = mCurrent;
        // Clearing the choice makes the following next call consult hasNext again rather than
        // reading from the same source twice without a check.
        mCurrent = null;
        return aCurrent.next();
    }

    @Override
    public void reset() {
        mCurrent = null;
        mMemoryIterator.reset();
        // The flag is read when reset runs, so turning it on afterwards leaves the disk iterator
        // wherever it was.
        if (mUseDisk) {
            mDiskIterator.reset();
        }
    }

    @Override
    public void close() {
        mCurrent = null;
        mMemoryIterator.close();
        if (mUseDisk) {
            mDiskIterator.close();
        }
    }

    @Override
    public void dispose() {
        close();
    }
}
