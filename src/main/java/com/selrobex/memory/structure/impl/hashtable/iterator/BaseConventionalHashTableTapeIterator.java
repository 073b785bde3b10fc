/*
 * Common state for iterators over a key's values: the partition area, the overflow area and the
 * shared hash table context. contextChanged lets subclasses see that the context was given a new
 * key and start over. next0 always returns the one shared element input, so each element is valid
 * only until the iterator moves on.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;

/**
 * Base of the iterators over the values of the key in a hash table's context.
 *
 * @param <T> the element input type
 */
public abstract class BaseConventionalHashTableTapeIterator<T extends TapeElementInput> extends BaseConventionalTapeIterator<T>
        implements ConventionalHashTableTapeIterator<T> {

    protected final PartitionsArea mPartitionsArea;
    protected final MemoryBlockAddressArea mOverFlowPartitionsArea;
    protected final ConventionalHashTableContext mHashTableContext;
    /**
     * Starts at -1, which no context version equals, so the first contextChanged call always
     * returns true.
     */
    private long mContextVersion = -1L;

    protected BaseConventionalHashTableTapeIterator(PartitionsArea thePartitionsArea, MemoryBlockAddressArea theOverFlowPartitionsArea,
                                                    ConventionalHashTableContext theHashTableContext) {
        mPartitionsArea = thePartitionsArea;
        mOverFlowPartitionsArea = theOverFlowPartitionsArea;
        mHashTableContext = theHashTableContext;
    }

    /**
     * Tells whether the context was given another key since the last call: the iterator then
     * starts over for the new key, though it was not reset.
     */
    protected final boolean contextChanged() {
        final long aVersion = mHashTableContext.getVersion();
        if (aVersion == mContextVersion) {
            return false;
        }
        // The version is stored here, so each change is reported once. If the key is set twice
        // between calls, one true is returned, then false.
        mContextVersion = aVersion;
        return true;
    }

    @Override
    protected T next0() {
        // The same input object is returned each time, repositioned by the subclass rather than
        // copied.
        return mTapeElementInput;
    }

    @Override
    protected void dispose0() {
        close0();
    }
}
