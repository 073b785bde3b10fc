package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.structure.iterator.AddressableTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Basic iterator for the sorted array elements
 */
abstract class BaseLongDiskAddressableTapeIterator implements AddressableTapeIterator {

    protected final DefaultFileReader mFileReader;

    /**
     * Create a new disk addressable tape iterator
     *
     * @param theFileReader the reader of the spilled file
     */
    public BaseLongDiskAddressableTapeIterator(DefaultFileReader theFileReader) {
        mFileReader = theFileReader;
    }

    @Override
    public void gotoAddress(long theAddress) {
        // Only a non-negative address moves the reader. A negative address leaves the position
        // where it is.
        if (theAddress >= 0) {
            try {
                mFileReader.setPosition(theAddress);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    @Override
    public boolean hasNext() {
        // Another element exists only while at least 8 bytes, one long, remain to be read.
        return mFileReader.checkAvailable(Long.BYTES);
    }

    @Override
    public void reset() {
        try {
            // Reset rewinds to the start of the spilled file.
            mFileReader.setPosition(0);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void dispose() {
        AutoCloser.close(mFileReader);
    }

    @Override
    public void close() {
        // Unlike dispose, close calls the reader directly, so a failure here reaches the caller.
        mFileReader.close();
    }
}
