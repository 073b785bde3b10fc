/*
 * An append-only array on top of the spilling tape base class. Appends and blob spills end by
 * writing the volatile flag `mBarrier`, so a thread that reads the flag before iterating sees
 * those writes. Iteration uses a plain memory iterator until some bytes have been spilled. After
 * that it uses a buffered iterator that combines a disk iterator with a memory iterator. One
 * iterator pair, built in the constructor, is reset and reused by `getTapeIterator`, while
 * `createTapeIterator` builds new ones. Every iterator shares one counter, which `dispose` checks
 * after releasing the shared iterator and the base structure.
 */
package com.selrobex.memory.structure.impl.array;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.iterator.DefaultBufferTapeIterator;
import com.selrobex.memory.structure.impl.array.iterator.DiskTapeIterator;
import com.selrobex.memory.structure.impl.array.iterator.MemoryTapeIterator;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedTape;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class DefaultArrayImpl extends ConventionalSpillingSupportedTape<Array> implements Array {

	private volatile boolean       mBarrier = true; // volatile writes publish the state changes to readers.
	private final TapeIterator mTapeIterator;
	private final TapeIterator mMemoryTapeIterator;
	/**
	 * Passed to every iterator built here; `dispose` throws if it is still above zero after
	 * releasing resources.
	 */
	private final AtomicInteger mIteratorCounter = new AtomicInteger(0);

	/**
	 * Kept so each new disk iterator from `createTapeIterator` gets its own file reader of the
	 * same buffer size.
	 */
	private final int mSpillingBufferSize;

	public DefaultArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, OperationTracker theOperationTracker) {
		this(theSpillingBufferSize, theMemoryContext, null, theOperationTracker);
	}

	DefaultArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, CollectionFactory<Array> theCollectionFactory, OperationTracker theOperationTracker) {
		super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);
		mSpillingBufferSize = theSpillingBufferSize;
		// Built first because the shared buffered iterator wraps it, together with a disk iterator
		// reading through the inherited `mDiskDataBlocksReader`.
		mMemoryTapeIterator = new MemoryTapeIterator(theMemoryContext, mDataAreaAccessor, mIteratorCounter);
		mTapeIterator = createTapeIterator(mMemoryTapeIterator, theMemoryContext, mDiskDataBlocksReader);
	}

	@Override
	public void createArray() {
		// If tape creation fails, the partly built structure is disposed before the error is
		// rethrown, and the barrier is written either way.
		try {
			super.createTape();
		} catch (Throwable t) {
			dispose();
			throw t;
		} finally {
			mBarrier = true;
		}
	}

	@Override
	public void append(final ByteReader theDataReader) throws IOException {
		super.append(theDataReader);
		// The volatile write comes after the append, so a reader that reads `mBarrier` first sees
		// the appended bytes.
		mBarrier = true;
	}

	@Override
	public <TT> void append(final TT theObject, final ObjectWriterFactory<TT> theObjectWriterFactory) throws IOException {
		super.append(theObject, theObjectWriterFactory);
		mBarrier = true;
	}

	@Override
	protected <TT> void spillBlob(final TT theObject, final ObjectWriterFactory<TT> theObjectWriterFactory) throws IOException {
		try {
			mOperationTracker.onStart(OperationType.SPILLING);
			logBlobSpilling();
			openDiskWriter();
			try {
				final ObjectWriter<TT> aObjectWriter = theObjectWriterFactory.writer(mDiskDataBlocksWriter);
				// leave room for the size prefix, written once the object size is known
				mDiskDataBlocksWriter.setPosition(8L);
				aObjectWriter.write(theObject);
				// The object's size is how far the writer moved past the 8-byte gap: a final
				// position of 108 gives a size of 100.
				final long aSize = mDiskDataBlocksWriter.getPosition() - 8L;
				// Rewind to the start and fill the reserved prefix with the size now known.
				mDiskDataBlocksWriter.setPosition(0);
				mDiskDataBlocksWriter.writeLong(aSize);
				// Totals include the prefix, so a 100-byte object records 108 spilled bytes.
				long aWrittenBytes = aSize + 8L;
				mDataMemoryBlockChain.incrementTotalSpilledBytes(aWrittenBytes);
				mOperationTracker.onSpilling(aWrittenBytes);
			} finally {
				// The writer is closed even if serialisation throws; in this variant the totals
				// are updated only after a successful write.
				AutoCloser.close(mDiskDataBlocksWriter);
			}
		} finally {
			// `onDone` pairs with `onStart` even when opening the disk writer fails.
			mOperationTracker.onDone(OperationType.SPILLING);
		}
	}

	@Override
	protected void spillBlob(final ByteReader theDataReader) throws IOException {
		try {
			mOperationTracker.onStart(OperationType.SPILLING);
			logBlobSpilling();
			openDiskWriter();
			try {
				// Rewind so the whole content is copied and matches the length written as the
				// prefix.
				theDataReader.setPosition(0);
				mDiskDataBlocksWriter.writeLong(theDataReader.length());
				mDiskDataBlocksWriter.writeByteReader(theDataReader);
			} finally {
				AutoCloser.close(mDiskDataBlocksWriter);
				// These run in the finally block after closing the writer, so the totals are
				// updated whether or not the copy succeeded.
				long aWrittenBytes = theDataReader.length() + 8L;
				mDataMemoryBlockChain.incrementTotalSpilledBytes(aWrittenBytes);
				mOperationTracker.onSpilling(aWrittenBytes);
			}
		} finally {
			mOperationTracker.onDone(OperationType.SPILLING);
		}
	}


	@Override
	public TapeIterator getTapeIterator() {
		// The volatile read of `mBarrier` comes first. The disk-aware iterator is chosen only once
		// something has been spilled; otherwise reading stays in memory.
		TapeIterator aIterator = mBarrier && mDataMemoryBlockChain.getTotalSpilledBytes() > 0
				? mTapeIterator
				: mMemoryTapeIterator;
		// The same instance comes back on every call, so this reset restarts any earlier user of
		// it.
		aIterator.reset();
		return aIterator;
	}

	@Override
	public TapeIterator createTapeIterator() {
		TapeIterator aIterator;
		if (mBarrier && mDataMemoryBlockChain.getTotalSpilledBytes() > 0) {
			// A new file reader keeps this iterator's disk position separate from the shared
			// iterator's.
			aIterator = createTapeIterator(createMemoryTapeIterator(), mMemoryContext, new DefaultFileReader(mSpillingBufferSize));
		} else {
			aIterator = createMemoryTapeIterator();
		}
		aIterator.reset();
		return aIterator;
	}

	@Override
	public void dispose() {
		try {
			AutoCloser.close(mTapeIterator::dispose, super::dispose);
		} finally {    // dispose in following order: first iterators and then underlying structure.
			mBarrier = true;
		}
		// Checked only after the shared iterator and the base structure have been released, so
		// those are freed even when this throws.
		if (mIteratorCounter.get() > 0) {
			throw new IllegalStateException("Collection was disposed while it has active open iterators");
		}
	}

	@Override
	protected Array getCollection() {
		return this;
	}

	private MemoryTapeIterator createMemoryTapeIterator() {
		return new MemoryTapeIterator(mMemoryContext, mDataAreaAccessor, mIteratorCounter);
	}

	/**
	 * The buffered iterator wraps the disk and memory iterators, and all three count against the
	 * same counter.
	 */
	private TapeIterator createTapeIterator(final TapeIterator theMemoryTapeIterator, final MemoryContext theMemoryContext, FileReader theFileReader) {
		TapeIterator aDiskTapeIterator = new DiskTapeIterator(theFileReader, mMemoryBlockChainFactory, mDataAreaAccessor, theMemoryContext, mIteratorCounter);
		return new DefaultBufferTapeIterator(aDiskTapeIterator, theMemoryTapeIterator, mIteratorCounter);
	}
}
