package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

/**
 * An addressable iterator over the longs of a sorted array's elements of two longs.
 */
public interface DoubleLongAddressableTapeIterator extends LongAddressableTapeIterator {
}
