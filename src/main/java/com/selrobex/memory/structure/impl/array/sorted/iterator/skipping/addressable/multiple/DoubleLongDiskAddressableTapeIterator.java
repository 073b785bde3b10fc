package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Reads the longs of the spilled elements of two longs of a sorted array, from an address on.
 */
public final class DoubleLongDiskAddressableTapeIterator extends BaseLongDiskAddressableTapeIterator implements DoubleLongAddressableTapeIterator {

    public DoubleLongDiskAddressableTapeIterator(DefaultFileReader theFileReader) {
        super(theFileReader);
    }

    @Override
    public long nextLong() {
        try {
            return mFileReader.readLong();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }
}
