/*
 * Hands out and takes back byte ranges within a file split into fixed-size blocks, and reports
 * used, unused and total space; AppendOnlyValueFile uses one to place its values.
 */
package com.selrobex.drasator.dht.dictionary;

/**
 * Allocates ranges of bytes in a file. A range never crosses a block boundary.
 */
interface Allocator {

	long getBlockSize();

	/**
	 * @return the number of bytes allocated
	 */
	long getUsedSize();

	/**
	 * @return the number of bytes of the file not allocated
	 */
	long getUnusedSize();

	/**
	 * @return the size of the file
	 */
	long getTotalSize();

	/**
	 * @return the offset of the allocated bytes
	 */
	long allocate(int theLength);

	/**
	 * Make the bytes available again
	 */
	void free(long theOffset, int theLength);
}
