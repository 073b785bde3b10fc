package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * Turns elements into longs and back, for the PFOR compressors.
 */
interface ElementToLongIteratorFactory<T> {

	/**
	 * @param theBlockSize the number of longs the consumer takes at once
	 */
	ElementToLongIterator getElementToLongIterator(PeekingIterator<T> theElements, int theBlockSize);

	/**
	 * @param theBlockSize the number of longs the source gives at once
	 */
	LongToElementIterator<T> getLongToElementIterator(LongIterator theLongs, int theBlockSize);
}
