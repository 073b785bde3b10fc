/*
 * Base for multi-input iterators that read long values from one disk reader. next checks that at
 * least Long.BYTES bytes remain, then lets the subclass read; an IOException is rethrown
 * unchecked, and the input id is not used.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

abstract class BaseDiskMultipleLongInputIterator implements MultiInputIterator {
    protected final FileReader mDiskInput;

    public BaseDiskMultipleLongInputIterator(final FileReader theDiskInput) {
        mDiskInput = theDiskInput;
    }

    @Override
    public boolean next(final int theInputId) {
        // Returning false when fewer than 8 bytes remain keeps readLongs from hitting a truncated
        // value.
        if (!mDiskInput.checkAvailable(Long.BYTES)) {
            return false;
        }

        try {
            readLongs();
            return true;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    protected abstract void readLongs() throws IOException;

    @Override
    public void dispose() {
        AutoCloser.close(mDiskInput);
    }
}
