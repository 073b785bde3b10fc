/*
 * Adapts input 0 of a long multi-input iterator to the multiple-long tape iterator base. Each step
 * moves that input forward and copies as many of its longs as an element has.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.BaseMultipleLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * Iterates over the elements of the first input of a multi-input iterator, in its order.
 */
abstract class BaseMultipleLongMemoryIterator extends BaseMultipleLongTapeIterator {

    private final LongMultiInputIterator mInputIterator;

    protected BaseMultipleLongMemoryIterator(LongMultiInputIterator theInputIterator, int theLongsCount) {
        super(theLongsCount);
        mInputIterator = theInputIterator;
    }

    @Override
    protected boolean hasNext0() {
        return mInputIterator.next(0);
    }

    @Override
    protected void next0(long[] theValues) {
        for (int aIndex = 0; aIndex < theValues.length; aIndex++) {
            // theValues has one entry per long of the element, so entry i reads long i of input 0.
            theValues[aIndex] = mInputIterator.getLongValue(0, aIndex);
        }
    }

    @Override
    protected void reset0() {
        mInputIterator.reset();
    }

    @Override
    protected void close0() {
    }
}
