/*
 * Keeps a sortable array in two areas, the data bytes and fixed 8-byte address slots, and hands
 * sorting, spilling and iteration to a spilling part built around a sortable tape of those slots.
 * Each append runs writeBytes, which first reserves room for a slot and notes where the element
 * begins. The base tape then writes the bytes and calls incrementElementsCount, which stores the
 * slot and counts the element. Every path that changes state writes the volatile barrier at its
 * end, and the iterator getters read it first, so an iterating thread sees what the writing thread
 * did before that write.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.LongOptimizedConventionalSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.impl.tape.addressing.sort.ConventionalMemorySortableTape;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.IOException;

/**
 * A sorted array: each element is appended to the data area, and a slot with its place (data
 * block index and offset, two ints) to the address area; the slots are what gets sorted. When memory
 * runs out, the spilling part sorts the memory and merges it into the sorted spill file.
 *
 * @param <S> the spilling part
 * @param <T> the sortable tape of the slots
 * @param <C> the comparator type
 * @param <A> the collection type
 */
public abstract class BaseConventionalSortableArray<S extends LongOptimizedConventionalSpillingSupportedSortableArray,
        T extends ConventionalMemorySortableTape<C>, C, A extends Collection> extends ConventionalSpillingSupportedTape<A> {

    /**
     * Written after every change and read before every iteration, so iterating threads see the
     * changes.
     */
    protected volatile boolean mBarrier = true;

    /**
     * Sizes the buffers of the address file reader and writer; the same size is also given to the
     * base tape.
     */
    protected final int mSpillingBufferSize;
    /**
     * Holds the 8-byte slots, one per element in memory.
     */
    protected final MemoryBlockAddressArea mAddressArea;
    protected final DefaultFileReader mAddressingSpaceDefaultFileReader;
    /**
     * Bounded by the context's maximum spilling file length and spilling sync chunk size.
     */
    protected final DefaultFileWriter mAddressingSpaceDefaultFileWriter;
    protected final T mMemorySortableTape;
    protected final S mSpillingSupportedSortableArray;

    /**
     * Where the element being appended starts in the data area.
     */
    private int mElementBlockIndex;
    /**
     * Offset, inside that data block, of the element's first byte.
     */
    private int mElementBlockOffset;

    protected BaseConventionalSortableArray(int theSpillingBufferSize, MemoryContext theMemoryContext, CollectionFactory<A> theCollectionFactory,
                                            SortOrder theSortOrder, C theComparator, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);
        mSpillingBufferSize = theSpillingBufferSize;
        mAddressArea = new MemoryBlockAddressArea(mMemoryBlockChainFactory);
        mAddressingSpaceDefaultFileReader = new DefaultFileReader(theSpillingBufferSize);
        mAddressingSpaceDefaultFileWriter = new DefaultFileWriter(theSpillingBufferSize, theMemoryContext.getMaxSpillingFileLength(),
                                                                  theMemoryContext.getSpillingSyncChunkSize());
        // The tape is built first because the spilling part is built around it. Both abstract
        // calls run before the subclass's constructor body and field initializers, so they can use
        // only their arguments and what the base constructors set.
        mMemorySortableTape = createMemorySortableTape(theSortOrder, theComparator);
        mSpillingSupportedSortableArray = createSpillingSupportedSortableArray(mMemorySortableTape, theSortOrder, theComparator, mOperationTracker);
    }

    protected abstract T createMemorySortableTape(SortOrder theSortOrder, C theComparator);

    protected abstract S createSpillingSupportedSortableArray(T theMemorySortableTape, SortOrder theSortOrder, C theComparator,
                                                              OperationTracker theOperationTracker);

    public void createArray() {
        try {
            createTape();
        } catch (Throwable t) {
            // On any failure the partly created tape is disposed, releasing its blocks and files,
            // and then the same error is rethrown.
            dispose();
            throw t;
        } finally {
            // Written even on failure, so other threads also see the disposed state.
            mBarrier = true;
        }
    }

    public TapeIterator getTapeIterator() {
        // The volatile read orders this thread's later reads after every write the changing thread
        // made before its last barrier write; only the read matters, not the value.
        boolean aBarrier = mBarrier;
        return mSpillingSupportedSortableArray.getTapeIterator();
    }

    public TapeIterator createTapeIterator() {
        // Same volatile read as in getTapeIterator, done before the spilling part is asked for a
        // new iterator.
        boolean aBarrier = mBarrier;
        return mSpillingSupportedSortableArray.createTapeIterator();
    }

    @Override
    public void append(ByteReader theDataReader) throws IOException {
        super.append(theDataReader);
        // Written after the base append returns, so everything the append stored comes before the
        // barrier write.
        mBarrier = true;
    }

    @Override
    public <TT> void append(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        super.append(theObject, theFactory);
        mBarrier = true;
    }

    /**
     * Before the element is written: drops a built index (it no longer covers all elements), makes
     * sure the address area has room for the element's slot and notes where the element starts.
     */
    private void beforeElement() {
        mMemorySortableTape.checkIndex();
        final MemoryBlockChain aAddressChain = mAddressArea.get();
        // A missing address block is obtained here, before any byte of the element is written, so
        // an OutOfMemoryException leaves the data area unchanged by this element.
        if (aAddressChain.current() == null && !aAddressChain.obtainNext()) {
            throw new OutOfMemoryException("Not enough memory");
        }
        // The data chain's current position is where the element's bytes will begin;
        // incrementElementsCount stores it later as the slot.
        mElementBlockIndex = mDataMemoryBlockChain.currentIndex();
        mElementBlockOffset = mDataMemoryBlockChain.currentBlockOffset();
    }

    @Override
    protected void writeBytes(ByteReader theReader) throws IOException {
        beforeElement();
        super.writeBytes(theReader);
    }

    @Override
    protected <TT> void writeBytes(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        beforeElement();
        super.writeBytes(theObject, theFactory);
    }

    /**
     * The element is in memory: its slot is written and counted with it.
     */
    @Override
    protected void incrementElementsCount() {
        // The slot is written at the address chain's current position before the chain steps past
        // it, so the next element's slot comes right after this one.
        final MemoryBlockChain aAddressChain = mAddressArea.get();
        writeElementAddress(mElementBlockIndex, mElementBlockOffset, aAddressChain);
        refreshActualBlocks(aAddressChain);
        stepToNextOffset(aAddressChain);
        // The address chain counts the element both in memory and in total, alongside the base
        // tape's own count.
        aAddressChain.incrementMemoryElementsCount();
        aAddressChain.incrementTotalElementsCount();
        super.incrementElementsCount();
    }

    /**
     * Writes the element's data block index and offset at the address area's position.
     */
    protected void writeElementAddress(int theBlockIndex, int theOffset, MemoryBlockChain theMemoryBlockChain) {
        final MemoryAccessor aMemoryAccessor = theMemoryBlockChain.current();
        // Slot layout: the block index in the first 4 bytes and the offset in the next 4; an
        // element that starts at block 3, offset 512 gets the slot 3, 512.
        aMemoryAccessor.putInt(theMemoryBlockChain.currentBlockOffset(), theBlockIndex);
        aMemoryAccessor.putInt(theMemoryBlockChain.currentBlockOffset() + Integer.BYTES, theOffset);
    }

    /**
     * Moves the address area's position past a slot.
     */
    protected void stepToNextOffset(MemoryBlockChain theMemoryBlockChain) {
        // A slot is two ints, 8 bytes.
        stepToNextOffset(theMemoryBlockChain, Integer.BYTES * 2);
    }

    @Override
    protected void spillTapeToTheDisk() {
        try {
            // The barrier is written even if the spill throws, so readers see whatever state the
            // spill left.
            mSpillingSupportedSortableArray.spillTapeToTheDisk();
        } finally {
            mBarrier = true;
        }
    }

    @Override
    protected void spillBlob(ByteReader theDataReader) throws IOException {
        try {
            // A blob goes straight to the spilling part; as with the spill, the barrier is written
            // whatever the outcome.
            mSpillingSupportedSortableArray.spillBlob(theDataReader);
        } finally {
            mBarrier = true;
        }
    }

    @Override
    protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        try {
            mSpillingSupportedSortableArray.spillBlob(theObject, theFactory);
        } finally {
            mBarrier = true;
        }
    }

    /**
     * Disposes the spilling part and the tape, then gives the blocks back and deletes the files.
     */
    @Override
    public void dispose() {
        try {
            // AutoCloser takes these in order: the spilling part that uses the tape first, then
            // the tape, the address area and its file reader and writer, and the base tape last.
            AutoCloser.close(mSpillingSupportedSortableArray::dispose,
                             mMemorySortableTape::dispose,
                             mAddressArea::dispose,
                             mAddressingSpaceDefaultFileReader,
                             mAddressingSpaceDefaultFileWriter,
                             super::dispose);
        } finally {
            mBarrier = true;
        }
    }
}
