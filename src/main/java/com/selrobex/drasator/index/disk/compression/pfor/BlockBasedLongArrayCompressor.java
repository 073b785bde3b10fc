package com.selrobex.drasator.index.disk.compression.pfor;

import java.io.IOException;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

/**
 * Compresses longs in blocks; a block is never split across an element.
 */
interface BlockBasedLongArrayCompressor {

	/**
	 * @return the fewest longs of a block (the longs of one element)
	 */
	int getMinBlockSize();

	/**
	 * @return the most longs of a block
	 */
	int getMaxBlockSize();

	/**
	 * Compress the longs of whole elements while the output stays within the size
	 *
	 * @param theMaxSize the most bytes to write
	 */
	void compress(ElementToLongIterator theLongs, int theMaxSize, ByteWriter theWriter) throws IOException;

	/**
	 * Decompress the next block into the writer
	 *
	 * @return the number of longs written, 0 at the end of the data
	 */
	int uncompressLazy(ByteReader theData, DirectLongBufferWriter theWriter) throws IOException;
}
