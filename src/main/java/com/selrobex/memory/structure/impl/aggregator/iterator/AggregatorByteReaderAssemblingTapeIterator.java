/*
 * Serves one large element only as the dependent side of an assembler, never as a segment of its
 * own: nextSegment always yields nothing. Only a seekKey that matches arms the element, and
 * hasNext then gives it once, wrapped as a single-value input with a record count of 1. The reader
 * and hash code come from setByteReader, and the partition hash code comes from the matching seek.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.impl.ByteReaderInput;

import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * An element too large for an aggregator's memory, as the key an assembler merges with the spilled
 * ones: {@link #seekKey} tells whether a spilled element has its key, and then gives it.
 */
public final class AggregatorByteReaderAssemblingTapeIterator extends BaseAggregatorSegmentedTapeIterator {

    /**
     * Looked up on every comparison through the supplier.
     */
    private final Supplier<Comparator> mComparator;
    private final MutableBoolean mFetched;
    private final ByteReaderInput mInput = new ByteReaderInput();
    /**
     * Wraps an element passed to seekKey that is not already a TapeElementInput, so the comparator
     * always gets two inputs.
     */
    private final ByteReaderInput mOther = new ByteReaderInput();
    private final DefaultHashTableTapeElementInput mValue = new DefaultHashTableTapeElementInput();
    private ByteReader mReader;
    /**
     * True only from a matching seekKey until the hasNext that gives the element, or until a reset
     * or a segment move.
     */
    private boolean mPending;

    public AggregatorByteReaderAssemblingTapeIterator(Supplier<Comparator> theComparator, ConventionalHashTableContext<MemoryBlock, MemoryBlock> theHashTableContext,
                                                      MemoryContext theMemoryContext, MutableBoolean theFetchedMarker) {
        mComparator = theComparator;
        mFetched = theFetchedMarker;
    }

    /**
     * Clears any pending element; the partition hash code is left to the next matching seekKey.
     */
    public void setByteReader(ByteReader theReader, int theHashCode) {
        mReader = theReader;
        mHashCode = theHashCode;
        mRecordsCount = 1L;
        mPending = false;
    }

    @Override
    public long getSegmentAddress() {
        // The single element has the one address 0, which BaseAggregatorAssembler records as
        // merged after a match.
        return 0L;
    }

    @Override
    public boolean seekKey(int theHashCode, int thePartitionHashCode, ByteReader theElement) {
        // Any earlier pending element is dropped first, so a failed seek never leaves one armed.
        forgetChecked();
        mPending = false;
        // With no reader, or with a different hash code, the seek rejects without reading either
        // element; the partition hash code is not compared.
        if (mReader == null || theHashCode != mHashCode) {
            return false;
        }
        final TapeElementInput aElement;
        if (theElement instanceof TapeElementInput) {
            aElement = (TapeElementInput) theElement;
        }
        else {
            mOther.init(theElement);
            aElement = mOther;
        }
        mInput.init(mReader);
        final boolean aSame = mComparator.get().compare(mInput, aElement) == 0;
        // mInput is set over the reader again after the comparison, before any later use.
        mInput.init(mReader);
        if (theElement instanceof TapeElementInput) {
            ((TapeElementInput) theElement).reset();
        }
        // A match copies the spilled key's partition hash code and arms the element for one
        // hasNext.
        if (aSame) {
            mPartitionHashCode = thePartitionHashCode;
            mPending = true;
        }
        return aSame;
    }

    /**
     * The element is given through {@link #seekKey} only.
     */
    @Override
    protected boolean nextSegment0() {
        // A match that hasNext has not taken is dropped when the assembler moves on.
        mPending = false;
        return false;
    }

    @Override
    protected boolean hasNext0() {
        if (!mPending) {
            return false;
        }
        // Disarmed first, so a second hasNext returns false. The input is set over the reader
        // afresh, and uniqueness mode is on since the key has one value.
        mPending = false;
        mInput.init(mReader);
        mValue.setDelegate(mInput);
        mValue.setUniquenessMode(true);
        mTapeElementInput = mValue;
        return true;
    }

    @Override
    protected HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    protected void reset0() {
        mPending = false;
    }

    @Override
    protected void close0() {
        reset0();
    }

    @Override
    protected void dispose0() {
        reset0();
        // Drops the reader, so later seeks fail until setByteReader is called again.
        mReader = null;
    }
}
