package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Reads the elements of a spilled sorted array: the address is that of a slot of the disk index,
 * whose first long is the element's address in the data file; the element is then read there
 * through the disk input iterator, which reads the same data file.
 *
 * @param <T> the element input type
 * @param <F> the factory of the element inputs
 */
public final class DiskAddressableTapeIterator<T extends TapeElementInput, F extends TapeElementInputFactory<T>>
        extends BaseConventionalTapeIterator<T> implements ConventionalAddressableTapeIterator<T> {

    private final GenericMultiInputIterator mDiskInputIterator;
    private final BinaryIndex mBinaryIndex;
    private final FileReader mDataFileReader;
    private boolean mPositioned;

    public DiskAddressableTapeIterator(GenericMultiInputIterator theDiskInputIterator, BinaryIndex theBinaryIndex, FileReader theDataFileReader) {
        mDiskInputIterator = theDiskInputIterator;
        mBinaryIndex = theBinaryIndex;
        mDataFileReader = theDataFileReader;
    }

    @Override
    public void gotoAddress(long theAddress) {
        try {
            mBinaryIndex.getSource().setPosition(theAddress);
            mDataFileReader.setPosition(mBinaryIndex.getSource().readLong());
            mPositioned = true;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected boolean hasNext0() {
        return mPositioned && mDataFileReader.isActive();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T next0() {
        mPositioned = false;
        if (!mDiskInputIterator.next(0)) {
            throw new IllegalStateException("No element at the address of the index");
        }
        return (T) mDiskInputIterator.getInput(0);
    }

    @Override
    protected void reset0() {
        mPositioned = false;
    }

    @Override
    protected void close0() {
        mPositioned = false;
        AutoCloser.close(mDataFileReader);
    }

    @Override
    protected void dispose0() {
        close0();
    }
}
