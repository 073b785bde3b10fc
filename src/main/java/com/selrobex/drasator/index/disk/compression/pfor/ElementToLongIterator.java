package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.primitives.LongIterator;

/**
 * Turns elements into a fixed number of longs each, to be compressed as longs. The longs of the next element are
 * given without taking the element from its source; the compressor {@link #commitElement() commits} each element
 * written, so the elements that did not fit stay in the source.
 */
interface ElementToLongIterator extends LongIterator {

	/**
	 * @return the number of longs of an element
	 */
	int getElementSize();

	/**
	 * The longs of the current element were written: take it from the source
	 */
	void commitElement();

	/**
	 * @return the number of elements committed
	 */
	int getProcessedElementCount();
}
