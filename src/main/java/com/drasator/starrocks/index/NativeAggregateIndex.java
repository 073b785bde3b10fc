package com.drasator.starrocks.index;

import com.drasator.starrocks.NativeProgressListener;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

/**
 * abstraction for indices which don't return actual 4-tuples
 * but rather some aggregate count object (e.g. ContextCount)
 */
public abstract class NativeAggregateIndex extends ThreadSafeNativeObject {

	/**
	 *
	 * @param theNativeAddress the native address of the index
	 */
	public NativeAggregateIndex(long theNativeAddress) {
		super(theNativeAddress);
	}

	/**
	 * Opens a native vacuum over this index and wraps its handle. The caller owns the returned
	 * vacuumer and must close it, as the vacuum task does with try-with-resources.
	 */
	public DirectCountVacuumer openVacuum() {
		long vacuumId = vacuumInternal(nativeAddress);
		return new DirectCountVacuumer(vacuumId);
	}

	/**
	 * Takes no timestamp, so unlike size(Txn) this figure does not depend on any transaction's
	 * snapshot.
	 */
	public long estimatedSize() throws IOException {
		return estimateSize(nativeAddress);
	}

	/**
	 * Runs the native compaction, reporting progress to the given listener.
	 */
	public void compact(NativeProgressListener theListener) {
		compactInternal(nativeAddress, theListener);
	}

	public void flush() {
		flushInternal(nativeAddress);
	}

	private static native long estimateSize(long nativeAddress) throws IOException;

	private static native void compactInternal(long nativeAddress, NativeProgressListener theListener);

	private static native long vacuumInternal(long nativeAddress);

	private static native void flushInternal(long nativeAddress);

}
