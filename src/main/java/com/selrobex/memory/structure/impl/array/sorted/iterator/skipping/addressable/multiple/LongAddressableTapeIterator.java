package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple;

import com.selrobex.memory.structure.iterator.AddressableTapeIterator;

/**
 * An addressable iterator over the longs of a sorted array's elements.
 */
public interface LongAddressableTapeIterator extends AddressableTapeIterator {

    /**
     * @return the long at the position, which then moves past it
     */
    long nextLong();
}
