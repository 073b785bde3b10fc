/*
 * Each method starts an empty sorted array whose comparator comes from IndexComparators for that
 * kind of count. Binary and unary arrays are sorted by the given index order; context counts are
 * sorted by context only. The comparator fixed here decides the order of every element added
 * later.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.UnaryCount;

/**
 * Creates the in-memory (sorted array) collections of the counting indexes.
 */
public final class MemIndexUtils {

	private MemIndexUtils() {
	}

	/**
	 * @return an empty array of binary counts sorted in the order
	 */
	public static SortedArray<BinaryCount> createBinaryArray(final IndexOrder theOrder) {
		// The zero-length typed array sets the element type; the array starts with no elements.
		return SortedArray.build(new BinaryCount[0], IndexComparators.Binary.get(theOrder));
	}

	/**
	 * @return an empty array of unary counts sorted in the order
	 */
	public static SortedArray<UnaryCount> createUnaryArray(final IndexOrder theOrder) {
		return SortedArray.build(new UnaryCount[0], IndexComparators.Unary.get(theOrder));
	}

	/**
	 * @return an empty array of context counts sorted by context
	 */
	public static SortedArray<ContextCount> createContextCountArray() {
		return SortedArray.build(new ContextCount[0], IndexComparators.Contexts.get());
	}
}
