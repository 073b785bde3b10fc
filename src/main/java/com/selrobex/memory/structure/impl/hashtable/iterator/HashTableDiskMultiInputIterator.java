/*
 * Presents a spilled data file as one input of a multi-input iterator, reading values one after
 * another from the reader's position. Every input id means the same single input. Each element is
 * shown through one reused hash table view, and dispose closes the file reader.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DiskInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * One input: the values of a spilled hash table's data file, read in order from the reader's
 * position (each a long length, then the bytes).
 */
public final class HashTableDiskMultiInputIterator implements HashTableMultiInputIterator {

    private final FileReader mDiskInput;
    private final DiskInput mDiskElement;
    /**
     * The view stays in uniqueness mode, so no tail is cut. This matches spilled values, which are
     * written without their tails.
     */
    private final DefaultHashTableTapeElementInput mElement = new DefaultHashTableTapeElementInput();
    private boolean mHasElement;

    public HashTableDiskMultiInputIterator(MemoryBlockChainFactory theMemoryBlockChainFactory, FileReader theDiskInput, MemoryContext theMemoryContext) {
        mDiskInput = theDiskInput;
        mDiskElement = new DiskInput(theMemoryContext);
        mElement.setDelegate(mDiskElement);
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public boolean next(int theInputId) {
        // An element is there only while the reader is active and at least 8 bytes, one length
        // prefix, remain.
        mHasElement = mDiskInput.isActive() && mDiskInput.checkAvailable(Long.BYTES);
        if (mHasElement) {
            try {
                // The disk element is re-read from the reader's current position, so each next
                // moves on to the following value.
                mDiskElement.init(mDiskInput, null);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
        return mHasElement;
    }

    @Override
    public HashTableTapeElementInput getInput(int theInputId) {
        // This is null before the first next, after the last value and after reset.
        return mHasElement ? mElement : null;
    }

    @Override
    public HashTableTapeElementInput createInput(int theInputId, HashTableTapeElementInputFactory theTapeElementInputFactory) {
        // This returns the shared view, not a copy made with the factory, so it changes when next
        // is called.
        return getInput(theInputId);
    }

    @Override
    public void reset() {
        mHasElement = false;
    }

    @Override
    public void dispose() {
        reset();
        // Closing the reader ends the input, and it cannot be reused after dispose.
        AutoCloser.close(mDiskInput);
    }
}
