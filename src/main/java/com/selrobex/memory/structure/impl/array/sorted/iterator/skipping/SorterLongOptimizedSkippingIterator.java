package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;

/**
 * The skipping iterator of a long-optimized sorted array.
 */
public interface SorterLongOptimizedSkippingIterator extends LongOptimizedSkippingIterator, CollectionIterator {
}
