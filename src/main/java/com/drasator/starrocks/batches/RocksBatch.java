package com.drasator.starrocks.batches;

import com.selrobex.common.base.Disposable;
import com.drasator.starrocks.NativeColumnFamily;

/**
 * A write batch: records for any column family of one database, collected in native memory in
 * RocksDB's write batch layout and written together.
 */
public interface RocksBatch extends Disposable {

	/**
	 * Adds a record with a byte key.
	 */
	void append(NativeColumnFamily theCF, byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength);

	/**
	 * Adds a record whose key is the long in big-endian order.
	 */
	void append(NativeColumnFamily theCF, long theKey, byte[] theValue, int theValueLength);

	/**
	 * Writes the records collected so far.
	 */
	void write();

	/**
	 * A writer of records in place, for the given column family.
	 */
	BatchElementWriter getElementsWriter(NativeColumnFamily theCF);
}
