/*
 * A sortable array whose 16-byte address slots hold, next to each element's address, a long key
 * read at a configurable offset inside the element. Each append caches that key in
 * `mCachedCompareLong` from its source: the incoming `ByteReader`, the bytes just written to
 * memory, or the spilled file. `writeElementAddress` then stores the key in the second half of the
 * slot. Skipping iterators and blob spilling are delegated to the spilling-supported sortable
 * array, which is given the same key offset. Until `setComparableLongOffset` is called, keys are
 * read at offset 0.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.SpillingSupportedLongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.impl.tape.addressing.sort.LongOptimizedSortableTape;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.LongOptimizedSortableMemoryTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.IOException;

public final class LongOptimizedSortableArrayImpl
		extends BaseConventionalSortableArray<SpillingSupportedLongOptimizedSortableArrayImpl, LongOptimizedSortableTape, LongComparator, LongOptimizedSortableArray>
		implements LongOptimizedSortableArray {

	/**
	 * The key's offset within an element's content; the memory path adds 8 more to skip the size
	 * prefix.
	 */
	private long mCompareLongIndex;
	/**
	 * Holds the current element's key between the step that reads it and `writeElementAddress`,
	 * which copies it into the slot.
	 */
	private long mCachedCompareLong;
	private static final int SLOT_SIZE_BYTES = 16; //long + address

	public LongOptimizedSortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final SortOrder theSortOrder,
										  final LongComparator theLongComparator, final OperationTracker theOperationTracker) {
		super(theSpillingBufferSize, theMemoryContext, null, theSortOrder, theLongComparator, theOperationTracker);
	}

	public LongOptimizedSortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final CollectionFactory<LongOptimizedSortableArray> theCollectionFactory, final SortOrder theSortOrder,
										  final LongComparator theLongComparator, final OperationTracker theOperationTracker) {
		super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theSortOrder, theLongComparator, theOperationTracker);
	}

	@Override
	protected LongOptimizedSortableArray getCollection() {
		return this;
	}


	@Override
	public LongOptimizedSkippingIterator getSkippingTapeIterator() {
		// The value is discarded; only the volatile read matters, pairing with the writes to
		// `mBarrier`.
		boolean aBarrier = mBarrier; // prepare memory barrier.
		return (LongOptimizedSkippingIterator) mSpillingSupportedSortableArray.getSkippingTapeIterator();
	}

	@Override
	public LongOptimizedSkippingIterator createSkippingTapeIterator() {
		boolean aBarrier = mBarrier; // prepare memory barrier.
		return (LongOptimizedSkippingIterator) mSpillingSupportedSortableArray.createSkippingTapeIterator();
	}

	@Override
	public void append(final ByteReader theDataReader) throws IOException {
		// The key is taken before the base append uses the reader; `readComparingLong` rewinds it
		// so the whole content is still stored.
		readComparingLong(theDataReader);
		super.append(theDataReader);
	}

	@Override
	protected <TT> void writeBytes(final TT theObject, final ObjectWriterFactory<TT> theObjectWriterFactory) throws IOException {
		// The position before writing is where the new element begins. With the element at 1000
		// and a key offset of 16, the key is read at 1000 + 8 + 16 = 1024.
		long aPosition = mDataAreaAccessor.getPosition();
		super.writeBytes(theObject, theObjectWriterFactory);
		// skip the size prefix to reach the comparable long
		mCachedCompareLong = mDataAreaAccessor.readLong(aPosition + 8L + mCompareLongIndex);
	}

	@Override
	protected <TT> void spillBlob(final TT theObject, final ObjectWriterFactory<TT> theObjectWriterFactory) throws IOException {
		// The delegate writes the blob; the key is then read back from the spilled file at
		// `mCompareLongIndex`.
		mSpillingSupportedSortableArray.spillBlob(theObject, theObjectWriterFactory);
		// reopen for short read.
		mDiskDataBlocksReader.setInput(mDataMemoryBlockChain.getSpilledFile());
		try {
			mDiskDataBlocksReader.setPosition(mCompareLongIndex);
			mCachedCompareLong = mDiskDataBlocksReader.readLong();
		} finally {
			// The shared disk reader is closed even if the read fails, so it is not left open for
			// its next user.
			AutoCloser.close(mDiskDataBlocksReader);
		}

		// Publishes the spill and the cached key to threads that read `mBarrier`.
		mBarrier = true;
	}

	@Override
	public void setComparableLongOffset(final long theOffset) {
		mCompareLongIndex = theOffset;
		// Passed on so the delegate reads keys at the same offset.
		mSpillingSupportedSortableArray.setComparableLongOffset(theOffset);
	}

	@Override
	protected void writeElementAddress(final int theBlockIndex, final int theOffset, final MemoryBlockChain theMemoryBlockChain) {
		super.writeElementAddress(theBlockIndex, theOffset, theMemoryBlockChain);
		MemoryAccessor aMemoryAccessor = theMemoryBlockChain.current();
		// The key goes 8 bytes past the current slot offset, filling the second half of the
		// 16-byte slot.
		aMemoryAccessor.putLong(theMemoryBlockChain.currentBlockOffset() + 8, mCachedCompareLong);
	}

	@Override
	protected void stepToNextOffset(final MemoryBlockChain theMemoryBlockChain) {
		// Steps a full 16-byte slot so the next address does not overwrite this key.
		super.stepToNextOffset(theMemoryBlockChain, SLOT_SIZE_BYTES);
	}

	@Override
	protected LongOptimizedSortableTape createMemorySortableTape(final SortOrder theSortOrder, final LongComparator theComparator) {
		return new LongOptimizedSortableMemoryTape(mAddressArea, mMemoryContext, mMemoryBlockChainFactory, mDataAreaAccessor,
				theSortOrder, theComparator);
	}

	@Override
	protected SpillingSupportedLongOptimizedSortableArrayImpl createSpillingSupportedSortableArray(final LongOptimizedSortableTape theMemorySortableTape,
																								   final SortOrder theSortOrder,
																								   final LongComparator theComparator,
																								   final OperationTracker theOperationTracker) {
		// The delegate receives this array's own file readers and writers and disk readers and
		// writers, so it uses the same instances.
		return new SpillingSupportedLongOptimizedSortableArrayImpl(theMemorySortableTape, mAddressingSpaceDefaultFileReader, mAddressingSpaceDefaultFileWriter,
				mDiskDataBlocksReader, mDiskDataBlocksWriter, mSpillingBufferSize, theSortOrder, theComparator, theOperationTracker);
	}

	private void readComparingLong(final ByteReader theDataReader) throws IOException {
		// With an offset of 8, bytes 8 to 15 of the source become the key. The reader is then
		// rewound to 0.
		theDataReader.setPosition(mCompareLongIndex);
		mCachedCompareLong = theDataReader.readLong();
		theDataReader.setPosition(0);
	}
}
