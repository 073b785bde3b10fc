package com.selrobex.drasator.index.disk.rocks;

import java.io.IOException;

/**
 * Writes index elements as keys of the key-value store.
 */
public interface RocksIO<T> {

	/**
	 * @return the number of bytes of the key of the element
	 */
	int keySize(T theElement) throws IOException;

	/**
	 * Write the key of the element into {@code theKey} at {@code theOffset}
	 *
	 * @return the offset just past the written key
	 */
	int writeKey(T theElement, byte[] theKey, int theOffset) throws IOException;
}
