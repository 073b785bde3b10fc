/*
 * Declares the page services a B+ tree relies on: the compressor and comparator of its elements,
 * reading pages by id with or without caching, allocating and freeing pages, a writer that fills
 * new pages, and an external sorter set up from options.
 */
package com.selrobex.drasator.index.disk.btree;

import java.util.Comparator;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

/**
 * Reads, creates and frees the pages of a B+ tree.
 */
public interface TreePageManager<T> {

	SortedDataCompressor<T> compressor();

	Comparator<T> comparator();

	TreePage<T> getPage(long theID);

	/**
	 * @param theOkToAddToCache whether the page read may be kept in the page cache
	 */
	TreePage<T> getPage(long theID, boolean theOkToAddToCache);

	void freePage(long theID);

	TreePage<T> newPage() throws IndexException;

	/**
	 * @return a writer filling new pages with the elements written
	 */
	PageObjectWriter<T> getObjectWriter();

	ExternalSorter<T> sorter(Options theOptions);
}
