/*
 * Merges inputs of a conventional long-optimized multi-input iterator. Each input's current long
 * is compared with the comparator obtained from Utilities.getComparator, and the input's
 * TapeElementInput itself goes to the output collector.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.util.Utilities;

/**
 * Merges inputs of elements sorted by their comparable long.
 */
public final class ConventionalLongOptimizedHeapSorter
        extends BaseHeapSorter<ConventionalLongOptimizedMultiInputIterator, ConventionalOutputCollector<TapeElementInput>> {

    private final LongComparator mComparator;

    public ConventionalLongOptimizedHeapSorter(SortOrder theDirection, LongComparator theComparator) {
        super(theDirection);
        mComparator = Utilities.getComparator(theComparator);
    }

    @Override
    protected int compare0(int theLeftInputId, int theRightInputId) {
        return mComparator.compare(mInput.getLong(theLeftInputId), mInput.getLong(theRightInputId));
    }

    @Override
    protected void emitInput(int theInputId) {
        // The input still stands on the emitted element here, because the sorter advances it only
        // on the next step.
        mOutput.collect(mInput.getInput(theInputId));
    }
}
