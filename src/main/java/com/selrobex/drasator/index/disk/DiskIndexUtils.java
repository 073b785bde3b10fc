/*
 * Holds static helpers for on-disk indexes; the helper shown builds the key IO of a B+ tree from a
 * key page, a page of page ids and a sorted compressor.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Page;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

/**
 * Helpers for the indexes kept on disk.
 */
public final class DiskIndexUtils {

	private DiskIndexUtils() {
	}

	/**
	 * @return the IO of the keys of a tree kept in the given pages
	 */
	public static <T> KeysIO<T> getKeysIO(final Page theKeyPage, final Page thePositionPage, final SortedDataCompressor<T> theCompressor) {
		// The key page receives the compressed start keys and the counts, and the position page
		// receives the page ids, in the layout PagedKeysIO writes.
		return new PagedKeysIO<>(theKeyPage, thePositionPage, theCompressor);
	}
}
