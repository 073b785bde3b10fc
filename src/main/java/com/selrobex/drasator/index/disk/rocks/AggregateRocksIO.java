package com.selrobex.drasator.index.disk.rocks;

import java.io.IOException;

/**
 * Reads and writes counting index elements: the key holds the element without its count, which the store keeps
 * (and merges) as the value.
 */
public interface AggregateRocksIO<T> extends RocksIO<T> {

	/**
	 * Read the element of the key with the given count. A mutable {@code theOldElement} may be reused and returned.
	 */
	T read(byte[] theKey, int theOffset, int theLength, long theCount, T theOldElement) throws IOException;
}
