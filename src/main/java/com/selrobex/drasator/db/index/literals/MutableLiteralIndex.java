/*
 * Adds writes to a literal index: add inserts entries, toArray copies them in index order into an
 * array from the caller's allocator, and clear empties the index.
 */
package com.selrobex.drasator.db.index.literals;

import java.util.Collection;
import java.util.function.IntFunction;

/**
 * A literal index that literals can be added to, e.g. the differential index of the literals added since the main
 * index was built.
 */
interface MutableLiteralIndex extends LiteralIndex {

	void add(Collection<LiteralEntry> theEntries);

	/**
	 * @return the entries in the order of the index, in an array from the allocator
	 */
	LiteralEntry[] toArray(IntFunction<LiteralEntry[]> theAllocator);

	void clear();
}
