/*
 * Builds iterators over runs of compressed pages in a PageManager, visiting the page ids supplied
 * by the caller in order. rangeIterator decodes each page lazily and chains the pages together.
 * skippingRangeIterator decodes each page whole into a SortedArray, so the chained result can skip
 * ahead using the comparator.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.compression.DataCompressor;

import java.util.Comparator;
import java.util.Iterator;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

public class PageIterators {

	public static <T> Iterator<T> rangeIterator(final PageManager thePageManager, final DataCompressor<T> theCompressor, final LongIterator thePages) {
		final Iterator<PeekingIterator<T>> aPageIterator = new UnmodifiableIterator<PeekingIterator<T>>() {
			@Override
			public boolean hasNext() {
				return thePages.hasNext();
			}

			@Override
			public PeekingIterator<T> next() {
				try {
					// Called only when concat needs the next page, so each page is read after the
					// previous one is used up; checked failures become RuntimeException because
					// Iterator.next cannot throw them.
					return theCompressor.decompressLazy(thePageManager.getPage(thePages.next()).read());
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		return Iterators.concat(aPageIterator);
	}

	public static <T> SkippingIterator<T> skippingRangeIterator(final PageManager thePageManager,
                                                                final DataCompressor<T> theCompressor,
                                                                final Comparator<T> theComparator,
                                                                final SkippingLongIterator thePages)

    {
		final ResettableIterator<SkippingIterator<T>> aPageIterator = new ResettableIterator<SkippingIterator<T>>() {
			@Override
			public boolean hasNext() {
				return thePages.hasNext();
			}

			@Override
			public SkippingIterator<T> next() {
				try {
					// The whole page is decompressed at once, unlike rangeIterator, so that its
					// elements can be skipped by comparator.
					return SortedArray.build(theCompressor.decompress(thePageManager.getPage(thePages.next()).read()), theComparator).iterator();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				Disposables.markReleased(this);
			}

			@Override
			public void reset() {
				// Rewinding the page ids lets the concatenation start again from the first page.
				thePages.reset();
			}
		};

		// markCreated registers the page iterator, and its close releases it.
		return SkippingIterators.concat(Disposables.markCreated(aPageIterator), theComparator, -1L);
	}
}
