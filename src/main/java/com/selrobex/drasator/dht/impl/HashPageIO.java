package com.selrobex.drasator.dht.impl;

import java.io.IOException;

/**
 * Reads and writes the pages of a hash table.
 */
interface HashPageIO {

	/**
	 * Read the page at the address into the buffer
	 */
	void read(int theAddress, NativeBuffer theBuffer) throws IOException;

	/**
	 * Write the buffer to the page at the address
	 */
	void write(int theAddress, NativeBuffer theBuffer) throws IOException;
}
