/*
 * A read view of one table entry, used while iterating, that can compare its key or value to an
 * array without copying them out.
 */
package com.selrobex.drasator.dht;

/**
 * An entry (key and value) of a {@link DiskHashTable}.
 */
public interface EntryCursor {

	byte[] key();

	byte[] value();

	boolean keyEquals(byte[] theBytes);

	boolean valueEquals(byte[] theBytes);

	int keyLength();

	int valueLength();

	/**
	 * @return the length of the key and the value together
	 */
	int entryLength();
}
