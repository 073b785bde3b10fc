package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.cache.LongCacheKey;

import shadow.com.google.common.google.common.cache.Weigher;

/**
 * A generic cache weigher that coarsely accounts for the size of the byte[] and long[] the pages are backed by.
 * @param <T> the uncompressed type
 */
public final class GenericWeigher<T> implements Weigher<LongCacheKey, TreePage<T>> {

	private static final int CONSTANT_OVERHEAD = 80;

	@Override
	public int weigh(final LongCacheKey theLong, final TreePage<T> theObjects) {
		// Weight is 80 + n * (uncompressedSize + 8); for example, 100 entries of 16 bytes weigh 80
		// + 1600 + 800 = 2480.
		int pageSize = (int) theObjects.size();
		return CONSTANT_OVERHEAD + (pageSize * theObjects.compressor().uncompressedSize()) + (pageSize * 8);
	}
}
