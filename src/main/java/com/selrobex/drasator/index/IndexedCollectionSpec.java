/*
 * Everything needed to store one kind of collection: the comparator of its elements, the encoder,
 * compressor and I/O used to store it, the pages of its keys and positions, its name, and its
 * index order.
 */
package com.selrobex.drasator.index;

import java.util.Comparator;

import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

/**
 * Describes a kind of {@link IndexedCollection}: the order, storage format and location of its elements.
 */
public interface IndexedCollectionSpec<T> {

	Comparator<T> getComparator();

	RocksIO<T> getIO();

	SortedDataCompressor<T> getCompressor();

	/**
	 * @return the page holding the keys of the collection
	 */
	int getKeyPage();

	/**
	 * @return the page holding the positions of the keys
	 */
	int getPositionsPage();

	String getIndexCollectionName();

	IndexOrder getIndexOrdering();

	Encoder<T> getEncoder();
}
