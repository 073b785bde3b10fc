/*
 * Reads elements of four longs, one after the other, from the file reader held by the base class.
 * readLongs takes the next four longs into a buffer, getLongValue serves them, and reset puts the
 * reader back at position 0.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * The single input of the elements of four longs of a spill file, read from its start.
 */
public final class QuadLongDiskInputIterator extends BaseDiskMultipleLongInputIterator implements LongMultiInputIterator {

    private final long[] mValues = new long[4];

    public QuadLongDiskInputIterator(FileReader theDiskInput) {
        super(theDiskInput);
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    protected void readLongs() throws IOException {
        for (int aIndex = 0; aIndex < mValues.length; aIndex++) {
            mValues[aIndex] = mDiskInput.readLong();
        }
    }

    @Override
    public long getLongValue(int theInputId, int theLongIndex) {
        // Only indexes 0 to 3 exist; the buffer keeps the last element read, even after reset,
        // until readLongs runs again.
        return mValues[theLongIndex];
    }

    @Override
    public void reset() {
        if (mDiskInput.isActive()) {
            try {
                mDiskInput.setPosition(0);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }
}
