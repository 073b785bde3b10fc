/*
 * Routes input ids across two iterators of one-long elements: ids below the left one's input count
 * go to it, the rest go to the right one, shifted down by that count.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * The inputs of two iterators over elements of one long as one: the left one's first.
 *
 * @param <T> the type of the two iterators
 */
public final class LongDualMultiInputIterator<T extends LongMultiInputIterator> extends BaseDualMultipleLongInputIterator<T> {

    public LongDualMultiInputIterator(T theLeft, T theRight) {
        super(theLeft, theRight);
    }
}
