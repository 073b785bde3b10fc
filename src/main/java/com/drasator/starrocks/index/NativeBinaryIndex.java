/*
 * Exposes a native index of BinaryCount keys (x, y, context) through the NativeCountIndex
 * contract, forwarding each lookup to a native method keyed by the inherited native address. Each
 * query reads at the snapshot given by the transaction's begin timestamp. Range readers pick one
 * of four native constructors depending on which bounds are present, and the resulting handle is
 * wrapped together with the sort order this index was created with. SST writers are built from the
 * same native address plus the owning database.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;

import java.io.IOException;

public class NativeBinaryIndex extends NativeAggregateIndex implements NativeCountIndex<BinaryCount> {

	/**
	 * Fixed at construction; handed to every DirectBinaryReader created here and returned by
	 * order().
	 */
	private final BinaryOrder mSortOrder;

	/**
	 * Owning database, used only when creating SST writers.
	 */
	private final NativeDatabase mNativeDatabase;

	/**
	 * Package-private, so instances are created inside this package; the address must refer to a
	 * live native binary index.
	 */
	NativeBinaryIndex(long theNativeAddress, BinaryOrder theSortOrder, NativeDatabase theNativeDatabase) {
		super(theNativeAddress);
		mSortOrder = theSortOrder;
		mNativeDatabase = theNativeDatabase;
	}

	@Override
	public long count(BinaryCount theBinaryCount, Txn theTxn, CancelCheck check) {
		// Cancellation is polled once before the native call; the native count itself receives no
		// CancelCheck.
		check.check();
		// The key is flattened into its three longs because the native side takes primitives
		// rather than the Java object.
		return count(nativeAddress, theTxn.beginTimestamp(),
		             theBinaryCount.getX(), theBinaryCount.getY(), theBinaryCount.getContext());
	}

	@Override
	public boolean contains(BinaryCount theBinaryCount, Txn txn, CancelCheck check) {
		check.check();
		return contains(nativeAddress, txn.beginTimestamp(),
		                theBinaryCount.getX(), theBinaryCount.getY(), theBinaryCount.getContext());
	}

	@Override
	public NativeReader<BinaryCount> newReader(BinaryCount start, BinaryCount end, Txn theTxn, NativeReaderOptions nro, CancelCheck check) throws IOException {
		// Four cases: no bounds scans everything, only end gives a head reader, only start a tail
		// reader, and both a bounded reader; e.g. start=null, end=(1,2,3) calls newHeadReader with
		// 1, 2, 3.
		long readerHandle;
		if (start == null) {
			if (end == null) {
				readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
			} else {
				readerHandle = newHeadReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
				                             end.getX(), end.getY(), end.getContext());
			}
		} else {
			if (end == null) {
				readerHandle = newTailReader(nativeAddress, theTxn.beginTimestamp(),
				                             nro.nativeAddress(),
				                             start.getX(), start.getY(), start.getContext());
			} else {
				readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
				                                 start.getX(), start.getY(), start.getContext(),
				                                 end.getX(), end.getY(), end.getContext());
			}
		}
		// start is passed on with the handle even when null, together with the options and the
		// cancel check.
		return new DirectBinaryReader(readerHandle, mSortOrder, start, nro, check);
	}

	@Override
	public NativeSstBinaryIndexWriter newSstIndexWriter(Txn theTxn, String sstLocation, long theSstChunkSize) throws IOException {
		// The writer targets this index's native address; location and chunk size are passed
		// through unchanged.
		return new NativeSstBinaryIndexWriter(sstLocation, nativeAddress, theTxn, mNativeDatabase, theSstChunkSize);
	}


	public BinaryOrder order() {
		return mSortOrder;
	}

	@Override
	public long size(Txn theTxn) throws IOException {
		// Counts at the transaction's snapshot, unlike estimatedSize, which takes no transaction.
		return size(nativeAddress, theTxn.beginTimestamp());
	}

	@Override
	protected void disposeInternal() {

	}

	private native boolean contains(long nativeAddress, long timestamp,
	                                long x, long y, long context);

	private native long count(long nativeAddress, long timestamp,
	                          long x, long y, long context);

	private native long newReaderInternal(long nativeAddress, long timestamp, long nroAddress) throws IOException;

	private native long newHeadReader(long nativeAddress, long timestamp, long nroAddress,
	                                  long endX, long endY, long endContext) throws IOException;

	private native long newTailReader(long nativeAddress, long timestamp, long nroAddress, long startX,
	                                  long startY, long startContext) throws IOException;

	/**
	 * Overload of the no-bound reader; the number of arguments selects which native entry point
	 * runs.
	 */
	private native long newReaderInternal(long nativeAddress, long timestamp, long nroAddress,
	                                      long startX, long startY, long startContext,
	                                      long endX, long endY, long endContext) throws IOException;

	private native long size(long nativeAddress, long timestamp) throws IOException;
}
