/*
 * Creates and drops native databases through the kernel handle it holds. newNativeDatabase asks
 * native code for a database at the transaction's begin timestamp, then fetches the handle of each
 * column family from that database. It feeds those handles, the shared addresses and the
 * compression setting into a NativeDatabase builder. The validity flag is stored on the result
 * rather than causing a failure here.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;
import java.nio.file.Path;

public class NativeDatabaseManager extends ThreadSafeNativeObject {

	/*
		Internals
	 */
	private final long mRocksDbAddress;

	/**
	 * Kernel handle used both for creating and for dropping databases.
	 */
	private final long mStarrocksKernel;

	public NativeDatabaseManager(long nativeAddress, long rocksDbAddress, long theStarrocksKernal) {
		super(nativeAddress);
		mRocksDbAddress = rocksDbAddress;
		mStarrocksKernel = theStarrocksKernal;
	}

	/**
	 * Compression comes from the Java-side copy in dbOptions, not read back from native code, so
	 * the options must be configured before this call.
	 */
	NativeDatabase newNativeDatabase(String name, Txn theTxn, NativeDatabaseOptions dbOptions,
	                                 Path theTmpSstLocation) throws IOException {
		long dbHandle = createNativeDatabase(mStarrocksKernel, name, theTxn.beginTimestamp(), dbOptions.nativeAddress());
		// An invalid handle does not stop construction; the column-family lookups below still run
		// with it.
		boolean isValid = NativeDatabase.isDatabaseValid(dbHandle);
		long dictCfHandle = getDictionaryCf(dbHandle);
		long valueCfHandle = getValueCf(dbHandle);
		long statCharSetCf = getStatCharSetCf(dbHandle);
		long statPropSetCf = getStatPropSetCf(dbHandle);
		long statObjSetCf = getStatObjSetCf(dbHandle);
		long statTxCf = getStatTxCf(dbHandle);
		long equalityTxCf = getEqualityTxCf(dbHandle);
		long equalityIndexCf = getEqualityIndexCf(dbHandle);
		// Each column-family handle maps to one builder setter, so adding a column family means
		// adding both a native getter and a setter here.
		return new NativeDatabase.Builder()
				.tmpSstLocation(theTmpSstLocation)
				.rocksdbAddress(mRocksDbAddress)
				.starrocksKernel(mStarrocksKernel)
				.dictionary(dictCfHandle)
				.valueTable(valueCfHandle)
				.setStatCharSet(statCharSetCf)
				.setStatPropSet(statPropSetCf)
				.setStatObjSet(statObjSetCf)
				.setStatTxSet(statTxCf)
				.setEqualityTx(equalityTxCf)
				.setEqualityIndex(equalityIndexCf)
				.setCompression(dbOptions.getCompression())
				.nativeAddress(dbHandle)
				.setValid(isValid)
				.build();
	}

	public void drop(NativeDatabase toDrop) {
		// Only the native drop is called; dispose is not called on toDrop here.
		dropDatabase(mStarrocksKernel, toDrop.nativeAddress());
	}

	@Override
	protected void disposeInternal() {

	}

	private native void disposeInternal(long nativeAddress);

	private native long createNativeDatabase(long starrocksKernel, String name, long timestamp, long optionsAddress) throws IOException;

	private native void dropDatabase(long starrocksKernel, long databaseAddress);

	private static native long getDictionaryCf(long dbHandle);

	private static native long getValueCf(long dbHandle);

	private static native long getStatCharSetCf(long dbHandle);

	private static native long getStatPropSetCf(long dbHandle);

	private static native long getStatObjSetCf(long dbHandle);

	private static native long getStatTxCf(long dbHandle);

	private static native long getEqualityTxCf(long dbHandle);

	private static native long getEqualityIndexCf(long dbHandle);


}
