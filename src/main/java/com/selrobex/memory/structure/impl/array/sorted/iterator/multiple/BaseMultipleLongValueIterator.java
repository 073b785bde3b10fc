/*
 * Presents one context element as a one-input iterator whose input yields that element once;
 * subclasses map each long index to one of the context's getters.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * A single input holding one element, the longs of a context: a spill merges it with the spill
 * file.
 */
abstract class BaseMultipleLongValueIterator implements LongMultiInputIterator {

    private boolean mTaken;

    /**
     * @return the long at theLongIndex of the element
     */
    protected abstract long valueAt(int theLongIndex);

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public boolean next(int theInputId) {
        // Once taken, the element is not offered again until reset.
        if (mTaken) {
            return false;
        }
        mTaken = true;
        return true;
    }

    @Override
    public long getLongValue(int theInputId, int theLongIndex) {
        // The input id is ignored because there is only input 0; the value is read from the
        // context on every call.
        return valueAt(theLongIndex);
    }

    @Override
    public void reset() {
        mTaken = false;
    }

    @Override
    public void dispose() {
        reset();
    }
}
