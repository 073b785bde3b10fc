/*
 * Elements are compressed by turning them into a stream of longs through the subclass's
 * ElementToLongIteratorFactory, which is then block-encoded by a PFOR long compressor;
 * decompression reverses this by feeding a DecompressingLongIterator into the factory's
 * long-to-element iterator. Every array, range and single-element overload funnels into
 * compressUntil over a PeekingIterator. Each instance keeps one long compressor for both
 * directions, and the methods that use it are synchronized. For decompressLazy the lock covers
 * only building the iterator; the returned iterator keeps reading theData after the lock is
 * released.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.collect.ArrayIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.compression.UnsortedDataCompressor;

import java.io.IOException;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>Abstract compressor using PFOR for elements.</p>
 *
 */
abstract class AbstractPFORDataCompressor<T> implements SortedDataCompressor<T>, UnsortedDataCompressor<T> {
	/**
	 * Its minimum block size is what both factory iterators are given as their block size.
	 */
	protected final BlockBasedLongArrayCompressor mLongCompressor = new SimplePFORLongCompressor();

	@Override
	public synchronized T[] decompress(final ByteReader theData) throws IOException {
		final LongToElementIterator<T> aElementIter = decompressLazy(theData);
		// The maximum block size is only a capacity hint; the list grows if more elements are
		// decoded.
		final List<T> aQuads = Lists.newArrayListWithExpectedSize(mLongCompressor.getMaxBlockSize());
		while(aElementIter.hasNext()) {
			aQuads.add(aElementIter.next());
		}
		// Subclasses supply the typed array because a generic T[] cannot be created here.
		return aQuads.toArray(array(aQuads.size()));
	}

	@Override
	public synchronized LongToElementIterator<T> decompressLazy(ByteReader theData) throws IOException {
		final LongIterator aUncompressedLongsIter = new DecompressingLongIterator(mLongCompressor, theData);
		return getElementToLongIteratorFactory().getLongToElementIterator(aUncompressedLongsIter, mLongCompressor.getMinBlockSize());
	}

	@Override
	public void compress(final T[] theData, final ByteWriter theWriter) throws IOException {
		compress(ArrayUtil.iterator(theData), theWriter);
	}

	@Override
	public void compress(final T[] theData, final int theLength, final ByteWriter theWriter) throws IOException {
		compress(ArrayUtil.iterator(theData, 0, theLength), theWriter);
	}

	@Override
	public void compress(final PeekingIterator<T> theData, final ByteWriter theWriter) throws IOException {
		// The largest int is passed as theMaxSize, so this overload sets no practical cap.
		compressUntil(theData, Integer.MAX_VALUE, theWriter);
	}

	@Override
	public int compressUntil(final T[] theData, final int theLength, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, 0, theLength), theMaxSize, theWriter);
	}

	@Override
	public int compressUntil(final T[] theData, final int theBegin, final int theEnd, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
	}

	@Override
	public boolean compress(T theElement, ByteWriter theWriter) throws IOException {
		// Returns true when the iterator counted at least one processed element, i.e. the single
		// element was taken.
		return compressUntil(ArrayIterator.create(theElement),Integer.MAX_VALUE,theWriter) > 0;
	}

	@Override
	public synchronized int compressUntil(final PeekingIterator<T> theData, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		// The returned count is the number of elements this iterator actually handed over as longs
		// before compression stopped, which can be fewer than theData holds when theMaxSize is
		// reached.
		final ElementToLongIterator aElementToLongIter = getElementToLongIteratorFactory().getElementToLongIterator(theData, mLongCompressor.getMinBlockSize());
		mLongCompressor.compress(aElementToLongIter, theMaxSize, theWriter);
		return aElementToLongIter.getProcessedElementCount();
	}

	protected abstract ElementToLongIteratorFactory<T> getElementToLongIteratorFactory();

	protected abstract T[] array(final int theSize);

	@Override
	public ObjectWriter<T> writer(ByteWriter theByteWriter) {
		// Streaming writers are not provided by this compressor.
		throw new UnsupportedOperationException();
	}
}
