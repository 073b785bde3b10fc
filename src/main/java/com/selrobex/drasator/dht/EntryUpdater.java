/*
 * The handle returned by DiskHashTable.lockForUpdate. Between that call and release, get, put and
 * putIfAbsent on this key act together as one atomic update. Callers must call release on every
 * path, including after an IOException, or the entry stays locked.
 */
package com.selrobex.drasator.dht;

import java.io.IOException;

/**
 * The entry of a key of a {@link DiskHashTable}, locked for reading and updating until {@link #release() released}.
 */
public interface EntryUpdater {

	/**
	 * @return the value of the key, or {@code null} if it has none
	 */
	byte[] get() throws IOException;

	void put(byte[] theValue) throws IOException;

	/**
	 * @return the value the key already had, or {@code null} if the given value was put
	 */
	byte[] putIfAbsent(byte[] theValue) throws IOException;

	/**
	 * Release the lock on the entry
	 */
	void release() throws IOException;
}
