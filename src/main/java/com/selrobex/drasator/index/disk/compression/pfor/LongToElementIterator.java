package com.selrobex.drasator.index.disk.compression.pfor;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>Provide a special PeekingIterator interface, for better compatibility with quad iterators.</p>
 * 
 * 
 * @param <E>
 *          underlying type of element, will be returned by next().
 */
interface LongToElementIterator<E> extends PeekingIterator<E> {
	/**
	 * Diagnostic hook only. Element iteration follows the PeekingIterator contract.
	 */
	void printDebugInfo();
}
