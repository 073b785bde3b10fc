/*
 * Presents the one value held by the supplier's reader as a single input that has at most one key.
 * next returns true at most once per reset, and it binds the ByteReaderInput to whatever reader
 * the supplier holds at that moment, so a reader swapped in later is seen only after reset and
 * next. The same header and element objects are returned on every call, and the key never has a
 * second value.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.impl.hashtable.source.HashTableSlotByteReader;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.ByteReaderInput;
import com.selrobex.memory.util.Utilities;

/**
 * One input of at most one key of one value: the reader the supplier holds, whose header is the
 * given slot. It is given only while the context's partition is set, which is while its own
 * partition is spilled.
 */
public final class HashTableByteReaderInputIterator implements ConventionalHashTableMultiInputIterator {

    private final ConventionalHashTableContext mHashTableContext;
    private final ObjectSupplier<ByteReader> mReaderSupplier;
    private final HashTableSlotByteReader mHeader;
    private final ByteReaderInput mReaderInput = new ByteReaderInput();
    private final DefaultHashTableTapeElementInput mElement = new DefaultHashTableTapeElementInput();
    /**
     * Set by the first next after a reset whether or not a value was found, so a failed attempt is
     * not retried until reset.
     */
    private boolean mDone;

    public HashTableByteReaderInputIterator(MemoryContext theMemoryContext, ConventionalHashTableContext theHashTableContext,
                                            ObjectSupplier<ByteReader> theReaderSupplier, HashTableSlotByteReader theHeader) {
        mHashTableContext = theHashTableContext;
        mReaderSupplier = theReaderSupplier;
        mHeader = theHeader;
        mElement.setDelegate(mReaderInput);
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public boolean next(int theInputId) {
        // A partition id of DUMMY_INDEX means no partition is set, and then no key is given even
        // when a reader is present.
        final boolean aNext = !mDone && mReaderSupplier.get() != null && mHashTableContext.getPartitionId() != Utilities.DUMMY_INDEX;
        mDone = true;
        if (aNext) {
            // The supplier is asked again here instead of keeping the value checked above.
            mReaderInput.init(mReaderSupplier.get());
        }
        return aNext;
    }

    @Override
    public HashTableTapeElementInput getInput(int theInputId) {
        return mHeader;
    }

    @Override
    public HashTableTapeElementInput createInput(int theInputId, HashTableTapeElementInputFactory theTapeElementInputFactory) {
        return mHeader;
    }

    @Override
    public HashTableTapeElementInput getDataInput(int theInputId) {
        // Rewinding the reader input lets the same value be read from its start every time it is
        // asked for.
        mReaderInput.reset();
        return mElement;
    }

    @Override
    public boolean hasNextDataInput() {
        // The key has exactly one value, so there is never a second.
        return false;
    }

    @Override
    public HashTableTapeElementInput getNextDataInput() {
        throw new IllegalStateException("A reader has one value");
    }

    @Override
    public void reset() {
        mDone = false;
    }

    @Override
    public void dispose() {
        // dispose leaves mDone set, so next returns false until reset.
        mDone = true;
    }
}
