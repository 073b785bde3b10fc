/*
 * A persistent map from byte-array keys to byte-array values. Single-key operations report absence
 * with null. An entry that must be read and rewritten without interference is handled through
 * lockForUpdate, which returns an EntryUpdater that must be released. Changes reach disk through
 * persist, and iterator walks all entries as EntryCursors, closeable because it may hold
 * resources.
 */
package com.selrobex.drasator.dht;

import java.io.Closeable;
import java.io.IOException;

import com.selrobex.common.base.CloseableIterator;

/**
 * A hash table of byte array keys and values kept on disk.
 */
public interface DiskHashTable extends Closeable {

	boolean contains(byte[] theKey) throws IOException;

	/**
	 * @return the value of the key, or {@code null}
	 */
	byte[] get(byte[] theKey) throws IOException;

	void put(byte[] theKey, byte[] theValue) throws IOException;

	/**
	 * @return the value the key already had, or {@code null} if the given value was put
	 */
	byte[] putIfAbsent(byte[] theKey, byte[] theValue) throws IOException;

	/**
	 * @return the value removed, or {@code null}
	 */
	byte[] remove(byte[] theKey) throws IOException;

	/**
	 * Lock the entry of the key to read and update it atomically
	 */
	EntryUpdater lockForUpdate(byte[] theKey) throws IOException;

	/**
	 * Write the table to disk
	 */
	void persist() throws IOException;

	long size();

	/**
	 * @return an estimate of {@link #size()}, which may be cheaper to compute
	 */
	default long estimatedSize() {
		// By default the estimate is just the exact size; a table that can count more cheaply
		// overrides it.
		return size();
	}

	/**
	 * @return the entries of the table
	 */
	CloseableIterator<EntryCursor> iterator();
}
