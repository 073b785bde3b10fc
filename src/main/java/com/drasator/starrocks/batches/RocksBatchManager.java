/*
 * Wraps one RocksBatch, built as a concurrent or default batch from the store's db address, and
 * sends key/value appends to it. Appends go either to the store itself, which serves as the
 * default column family, or to a column family the caller passes in. Callers append with the add
 * methods, flush with write and free the batch with dispose. The byte writer is offered only for
 * non-concurrent batches. lookUp rounds an offset down to its segment start and hands that key to
 * a native lookup against the default column family.
 */
package com.drasator.starrocks.batches;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.Utils;
import com.drasator.starrocks.batches.impl.ConcurrentRocksBatch;
import com.drasator.starrocks.batches.impl.DefaultRocksBatch;

/**
 * A lightweight wrapper class to store and manage keys in the form of byte representations of numbers,
 * along with their corresponding values, in byte format for insertion into RocksDB.
 */
public class RocksBatchManager implements Disposable {

	protected final boolean mIsBulkMode;
	private final boolean mIsConcurrent;
	
	protected final RocksBatch mRocksBatch;

	protected final NativeColumnFamily mDefaultCF;

	public static RocksBatch createBatch(int theSize, NativeKVStore theNativeKVStore, boolean theIsConcurrent, boolean theIsBulkMode) {
		// Static, so a batch can be built without a manager; the concurrency flag alone picks the
		// implementation, and the bulk flag is passed through unchanged.
		return theIsConcurrent ? getConcurrentBatch(theSize, theNativeKVStore.dbAddress(), theIsBulkMode) : getBatch(theSize, theNativeKVStore.dbAddress(), theIsBulkMode);
	}
	
	public RocksBatchManager(int theSize, NativeKVStore theNativeKVStore, boolean theIsConcurrent, boolean theIsBulkMode) {
		mIsConcurrent = theIsConcurrent;
		mRocksBatch = createBatch(theSize, theNativeKVStore, theIsConcurrent, theIsBulkMode);
		// The store doubles as the default column family, so every add without an explicit family,
		// and every lookUp, goes to it.
		mDefaultCF = theNativeKVStore;
		mIsBulkMode = theIsBulkMode;
		Disposables.markCreated(this);
	}
	
	public void write() {
		mRocksBatch.write();
	}
	
	@Override
	public final void dispose() {
		Disposables.markReleased(this);
		mRocksBatch.dispose();
	}

	
	public NativeColumnFamily defaultCF() {
		return mDefaultCF;
	}

	public BatchElementWriter getByteWriter() {
		if (mIsConcurrent) {
			throw new UnsupportedOperationException("Unsupported for concurrent batch");
		}
		return mRocksBatch.getElementsWriter(mDefaultCF);
	}

  private static RocksBatch getBatch(int theSize, long theDbHandle, boolean theIsBulkMode) {
		return new DefaultRocksBatch(theSize, theDbHandle, theIsBulkMode);
	}
	
	private static RocksBatch getConcurrentBatch(int theSize, long theDbHandle, boolean theIsBulkMode) {
		return new ConcurrentRocksBatch(theSize, theDbHandle, theIsBulkMode);
	}
	
	/**
	 * Only the first theKeyLength and theValueLength bytes are appended, so callers can reuse
	 * larger arrays.
	 */
	public void add(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength) {
		mRocksBatch.append(mDefaultCF, theKey, theKeyLength, theValue, theValueLength);
	}
	
	public void add(NativeColumnFamily cf, byte[] theKey, byte[] theValue) {
		mRocksBatch.append(cf, theKey, theKey.length, theValue, theValue.length);
	}
	
	public void addBELong(NativeColumnFamily cf, long theKey, byte[] theValue, int theValueLength) {
		mRocksBatch.append(cf, theKey, theValue, theValueLength);
	}
	
	public boolean lookUp(long theOffset, int theSegmentSize, byte[] theValue, int theValueLength, int theMinOffset) {
    // The key start is theOffset - ((theOffset - theMinOffset) % theSegmentSize); for example,
    // offset 1050, min 10 and size 100 give 1050 - 40 = 1010, the start of the 100-byte segment
    // counted from 10.
    return lookUp(mDefaultCF.dbAddress(), mDefaultCF.nativeAddress(), Utils.toBigEndian(theOffset - ((theOffset - theMinOffset) % theSegmentSize)), theOffset, theSegmentSize, theValue, theValueLength, theMinOffset);
  }
  private native boolean lookUp(long theDbAddress, long theNativeAddress, long theKeyOffset, long theOffset, int theSegmentSize, byte[] theValue, int theValueLength, int theMinOffset);
}
