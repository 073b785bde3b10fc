package com.drasator.starrocks.batches;

import com.selrobex.common.io.ByteWriter;

/**
 * Writes the bytes of a key or a value straight into a write batch.
 */
public interface BatchByteWriter extends ByteWriter {

	/**
	 * Writes a long in big-endian order, so keys made of longs sort like the numbers.
	 */
	void writeLongB(long theValue);
}
