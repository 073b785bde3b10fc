package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.memory.structure.sort.LongComparator;

/**
 * A sortable address tape of 16-byte slots: the element's block index and offset (two ints), then
 * the long the element is sorted by.
 */
public interface LongOptimizedSortableTape extends ConventionalMemorySortableTape<LongComparator> {
}
