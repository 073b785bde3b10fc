/*
 * Exposes a native index of ContextCount keys, where each key is one context value, through
 * NativeCountIndex. Lookups and size read at the transaction's begin timestamp. Range readers
 * choose one of four native constructors from which bounds are non-null and wrap the handle in a
 * DirectContextReader. Unlike the binary variant it carries no sort order; SST writers reuse the
 * native address together with the owning database.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.ContextCount;

import java.io.IOException;

public class NativeContextIndex extends NativeAggregateIndex implements NativeCountIndex<ContextCount> {

	/**
	 * Held only to build SST writers.
	 */
	private final NativeDatabase mNativeDatabase;

	NativeContextIndex(long theNativeAddress, NativeDatabase theNativeDatabase) {
		super(theNativeAddress);
		mNativeDatabase = theNativeDatabase;
	}

	@Override
	public long count(ContextCount theContextCount, Txn theTxn, CancelCheck check) {
		// Cancellation is polled once up front; the native call gets no CancelCheck.
		check.check();
		// Only getContext() is passed to native code.
		return count(nativeAddress, theTxn.beginTimestamp(), theContextCount.getContext());
	}

	@Override
	public boolean contains(ContextCount theContextCount, Txn txn, CancelCheck check) {
		check.check();
		return contains(nativeAddress, txn.beginTimestamp(), theContextCount.getContext());
	}

	@Override
	public NativeReader<ContextCount> newReader(ContextCount start, ContextCount end, Txn theTxn, NativeReaderOptions nro, CancelCheck check) throws IOException {

		// Bounds choose the native entry point: none scans everything, end only uses a head
		// reader, start only a tail reader, both a bounded reader; e.g. start=5, end=null calls
		// newTailReader with 5.
		long readerHandle;
		if (start == null) {
			if (end == null) {
				readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
			} else {
				readerHandle = newHeadReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), end.getContext());
			}
		} else {
			if (end == null) {
				readerHandle = newTailReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), start.getContext());
			} else {
				readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
				                                 start.getContext(), end.getContext());
			}
		}
		// The reader keeps start, which may be null, along with the options and the cancel check.
		return new DirectContextReader(readerHandle, start, nro, check);
	}

	@Override
	public long size(Txn theTxn) throws IOException {
		// Snapshot-consistent count at the transaction's begin timestamp.
		return size(nativeAddress, theTxn.beginTimestamp());
	}

	@Override
	public NativeSstContextIndexWriter newSstIndexWriter(Txn theTxn, String sstLocation, long theSstChunkSize) throws IOException {
		return new NativeSstContextIndexWriter(sstLocation, nativeAddress, theTxn, mNativeDatabase, theSstChunkSize);
	}

	@Override
	protected void disposeInternal() {

	}

	private native boolean contains(long nativeAddress, long timestamp, long context);

	private native long count(long nativeAddress, long timestamp, long context);

	private native long newReaderInternal(long nativeAddress, long timestamp, long nroAddress) throws IOException;

	private native long newHeadReader(long nativeAddress, long timestamp, long nroAddress, long endContext) throws IOException;

	private native long newTailReader(long nativeAddress, long timestamp, long nroAddress, long startContext) throws IOException;

	/**
	 * Overload of the no-bound reader; the number of arguments selects the native function.
	 */
	private native long newReaderInternal(long nativeAddress, long timestamp, long nroAddress,
	                                      long startContext, long endContext) throws IOException;

	private native long size(long nativeAddress, long timestamp) throws IOException;
}
