package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Reads the longs of the spilled elements of three longs of a sorted array, from an address on.
 */
public final class TripleLongDiskAddressableTapeIterator extends BaseLongDiskAddressableTapeIterator implements TripleLongAddressableTapeIterator {

    public TripleLongDiskAddressableTapeIterator(DefaultFileReader theFileReader) {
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
