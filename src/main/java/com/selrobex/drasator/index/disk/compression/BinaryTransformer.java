package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.BinaryCount;

/**
 * Reads and builds binary counts in the layout of a binary order: X is the first value of the order, Y the second,
 * whatever the canonical pair the count holds (see {@link com.selrobex.drasator.index.PairSelector}).
 */
public interface BinaryTransformer {

	/**
	 * @return the first value of the count in the order
	 */
	long getX(BinaryCount theCount);

	/**
	 * @return the second value of the count in the order
	 */
	long getY(BinaryCount theCount);

	/**
	 * @return the count of the values given in the layout of the order, without context
	 */
	BinaryCount create(long theX, long theY, long theCount);

	/**
	 * @return the count of the values given in the layout of the order
	 */
	BinaryCount create(long theX, long theY, long theCount, long theContext);
}
