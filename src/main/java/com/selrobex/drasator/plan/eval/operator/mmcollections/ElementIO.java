package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;

/**
 * Converts the elements stored in a memory-managed collection from and to their bytes.
 *
 * @param <T> the type of the elements
 */
public interface ElementIO<T> {

	/**
	 * @param theElement an element
	 * @return the bytes of the element
	 */
	ByteReader getReader(T theElement);

	/**
	 * @param theBinaryData the bytes of an element
	 * @return the element
	 */
	T getElement(ByteReader theBinaryData);
}
