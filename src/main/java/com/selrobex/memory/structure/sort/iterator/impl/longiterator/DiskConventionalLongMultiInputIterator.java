/*
 * Reads one spill file element per next call straight from the file reader. It takes the long the
 * element is sorted by from that element at the configured offset. A single DiskInput is reused
 * for every element. dispose closes the reader, so whoever passes it in gives it up to this
 * iterator.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.impl.DiskInput;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * One input: the elements of a sorted spill file (each a long length, then the bytes), read from
 * the reader's position on; the reader is opened by the user of the iterator.
 */
public final class DiskConventionalLongMultiInputIterator implements ConventionalLongOptimizedMultiInputIterator {

    private final FileReader mDiskInput;
    private final DiskInput mInput;
    /**
     * Stays zero until setComparableLongOffset is called, so that call must come before the first
     * next for any other offset.
     */
    private long mComparableLongOffset;
    private long mLong;
    private boolean mHasInput;

    public DiskConventionalLongMultiInputIterator(MemoryBlockChainFactory theMemoryBlockChainFactory, FileReader theDiskInput,
                                                  MemoryContext theMemoryContext) {
        mDiskInput = theDiskInput;
        mInput = new DiskInput(theMemoryContext);
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public boolean next(int theInputId) {
        // An inactive reader, or fewer than 8 bytes left, ends the input, because a length long
        // must be readable.
        mHasInput = mDiskInput.isActive() && mDiskInput.checkAvailable(Long.BYTES);
        if (!mHasInput) {
            return false;
        }
        try {
            // Binds the element at the reader's current position to the one reused DiskInput, so
            // the element returned by getInput earlier is replaced.
            mInput.init(mDiskInput, null);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        // Reads the sort long out of the element, then goes back to 0 so a consumer reads the
        // element from its start.
        mInput.setPosition(mComparableLongOffset);
        mLong = mInput.readLong();
        mInput.setPosition(0);
        return true;
    }

    @Override
    public TapeElementInput getInput(int theInputId) {
        return mHasInput ? mInput : null;
    }

    @Override
    public long getLong(int theInputId) {
        // Keeps the last long read, even after next has returned false.
        return mLong;
    }

    @Override
    public void setComparableLongOffset(long theOffset) {
        mComparableLongOffset = theOffset;
    }

    @Override
    public void reset() {
        // Only hides the current element. The reader is not rewound, so the input resumes where
        // the reader stands.
        mHasInput = false;
    }

    @Override
    public void dispose() {
        reset();
        AutoCloser.close(mDiskInput);
    }
}
