/*
 * Chains the disk and memory iterators behind the base class's lookahead: readNext takes elements
 * from disk until it runs out, then from memory, and keeps the element for current. Restart resets
 * both and release closes both, so one reset or close of this iterator covers both sources.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.TapeIterator;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Iterates over all the elements of an array that spilled: first those on disk, which were
 * appended first, then those still in memory.
 */
public final class DefaultBufferTapeIterator extends BaseArrayTapeIterator {

    private final TapeIterator<TapeElementInput> mDiskTapeIterator;
    private final TapeIterator<TapeElementInput> mMemoryTapeIterator;
    private TapeElementInput mCurrent;

    @SuppressWarnings("unchecked")
    public DefaultBufferTapeIterator(TapeIterator theDiskTapeIterator, TapeIterator theMemoryTapeIterator, AtomicInteger theIteratorCounter) {
        super(theIteratorCounter);
        mDiskTapeIterator = theDiskTapeIterator;
        mMemoryTapeIterator = theMemoryTapeIterator;
    }

    @Override
    protected void restart() {
        mDiskTapeIterator.reset();
        mMemoryTapeIterator.reset();
    }

    @Override
    protected boolean readNext() {
        // Disk comes first, as those elements were appended before the ones still in memory; once
        // disk is empty every call falls through to memory.
        if (mDiskTapeIterator.hasNext()) {
            mCurrent = mDiskTapeIterator.next();
            return true;
        }
        if (mMemoryTapeIterator.hasNext()) {
            mCurrent = mMemoryTapeIterator.next();
            return true;
        }
        return false;
    }

    @Override
    protected TapeElementInput current() {
        return mCurrent;
    }

    @Override
    protected void release() {
        mDiskTapeIterator.close();
        mMemoryTapeIterator.close();
    }
}
