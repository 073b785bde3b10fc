package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>Interface for specifying the compression of random, unsorted data.</p>
 * 
 *
 * @see SortedDataCompressor
 *
 * @param <T> the type of data to compress and decompress
 */
public interface UnsortedDataCompressor<T> extends DataCompressor<T>{

	/**
	 * Compresses a single element. In the PFOR compressor the result is true when that element was
	 * processed.
	 */
	boolean compress(T theElement, ByteWriter theWriter)
			throws IOException;

	@Override
	int compressUntil(T[] theData, int theLength, int theMaxSize,
			ByteWriter theWriter) throws IOException;

	@Override
	int compressUntil(T[] theData, int theBegin, int theEnd, int theMaxSize,
			ByteWriter theWriter) throws IOException;

	@Override
	int compressUntil(PeekingIterator<T> theData, int theMaxSize,
			ByteWriter theWriter) throws IOException;

}
