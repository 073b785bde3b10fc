/*
 * Declares the round trip of the persisted key state: write stores a KeysInfo, and read loads one
 * back.
 */
package com.selrobex.drasator.index.disk.btree;

import java.io.IOException;

/**
 * Reads and writes the keys of a B+ tree.
 */
public interface KeysIO<K> {

	KeysInfo<K> read() throws IOException;

	void write(KeysInfo<K> theKeys) throws IOException;
}
