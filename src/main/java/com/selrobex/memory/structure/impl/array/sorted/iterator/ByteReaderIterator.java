/*
 * Offers the reader held by its supplier as a single input with at most one element, for a
 * long-optimized merge. next reads the sort long at the comparable offset set beforehand and then
 * wraps the reader in the input. After that, next returns false until reset.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.impl.ByteReaderInput;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * One input of at most one element: the reader the supplier holds, if any.
 */
public final class ByteReaderIterator implements ConventionalLongOptimizedMultiInputIterator {

    private final ObjectSupplier<ByteReader> mReaderObjectSupplier;
    private final ByteReaderInput mInput = new ByteReaderInput();
    /**
     * Position of the sort long inside the element; must be set before next.
     */
    private long mComparableLongOffset;
    private long mLong;
    private boolean mDone;

    public ByteReaderIterator(MemoryContext theMemoryContext, ObjectSupplier<ByteReader> theReaderObjectSupplier) {
        mReaderObjectSupplier = theReaderObjectSupplier;
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public boolean next(int theInputId) {
        // The supplier is asked on every call, and no reader means no element.
        final ByteReader aReader = mReaderObjectSupplier.get();
        if (mDone || aReader == null) {
            mDone = true;
            return false;
        }
        // Marked done before reading, so even after an IOException the element is not offered a
        // second time.
        mDone = true;
        try {
            aReader.setPosition(mComparableLongOffset);
            mLong = aReader.readLong();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        mInput.init(aReader);
        return true;
    }

    @Override
    public TapeElementInput getInput(int theInputId) {
        // The input id is not checked, because there is only input 0.
        return mInput;
    }

    @Override
    public long getLong(int theInputId) {
        return mLong;
    }

    @Override
    public void setComparableLongOffset(long theOffset) {
        mComparableLongOffset = theOffset;
    }

    @Override
    public void reset() {
        // Lets the next call to next offer the reader again.
        mDone = false;
    }

    @Override
    public void dispose() {
        mInput.dispose();
    }
}
