/*
 * Gives the quicksort a source accessor that reads and swaps the slots. One sorter can be reused
 * over many sources: gotoSource puts in the next source and tracker before sort is called.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

/**
 * A quicksort over fixed-size slots of a source of type S, read and swapped through a
 * {@link SourceAccessor}.
 *
 * @param <S> the source type
 */
public abstract class SlotBaseQuickSorter<S> extends BaseQuickSorter {

    protected SourceAccessor<S> mSourceAccessor;

    protected abstract SourceAccessor<S> createAccessor();

    /**
     * Points the sorter at the source to sort next.
     */
    public void gotoSource(S theSource, OperationTracker theOperationTracker) {
        // mSourceAccessor must already be set, or this throws NullPointerException.
        mSourceAccessor.setSource(theSource);
        mOperationTracker = theOperationTracker;
    }

    /**
     * Points the sorter at the source to sort next, keeping the tracker.
     */
    public void gotoSource(S theSource) {
        gotoSource(theSource, mOperationTracker);
    }
}
