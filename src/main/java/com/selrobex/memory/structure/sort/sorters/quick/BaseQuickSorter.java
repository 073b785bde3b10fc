/*
 * Sorts a range of indexes in place, while the subclass owns the data behind them. sort turns the
 * half-open range into inclusive bounds. quickSort takes each pivot by value through readCurrent,
 * scans inward from both ends and swaps elements on the wrong side. It then moves on to the two
 * parts left between the bounds and the crossing scans. The pivot is taken before any swap, so
 * moving the pivot's own element does not change what the scans compare against.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;

/**
 * In-place quicksort over indexes of some source. Subclasses read the pivot with
 * {@link #readCurrent(long)}, compare indexes against it and swap them.
 */
public abstract class BaseQuickSorter implements Disposable {

    /**
     * Null unless a subclass sets it; when set, it gets one SORTING notice per partition step.
     */
    protected OperationTracker mOperationTracker;

    protected BaseQuickSorter() {
    }

    /**
     * Remembers the value at theIndex as the pivot.
     */
    protected abstract void readCurrent(long theIndex);

    protected abstract boolean isLessThanCurrent(long theIndex);

    protected abstract boolean isGreaterThanCurrent(long theIndex);

    protected abstract void swap(long theIndex1, long theIndex2);

    /**
     * Sorts the indexes theFrom (inclusive) to theTo (exclusive).
     */
    public void sort(long theFrom, long theTo) {
        // Ranges of zero or one index are already sorted; sort(0, 5) calls quickSort(0, 4).
        if (theTo - theFrom > 1) {
            quickSort(theFrom, theTo - 1);
        }
    }

    /**
     * Hoare partitioning around the middle element; the smaller part is sorted recursively and the
     * larger one in the loop, so the stack stays logarithmic.
     */
    private void quickSort(long theLow, long theHigh) {
        long aLow = theLow;
        long aHigh = theHigh;
        while (aLow < aHigh) {
            if (mOperationTracker != null) {
                mOperationTracker.onNext(OperationType.SORTING);
            }
            // Finds the midpoint without adding the two bounds, so it cannot overflow; aLow 0 and
            // aHigh 4 pick index 2.
            readCurrent(aLow + ((aHigh - aLow) >> 1));
            long i = aLow;
            long j = aHigh;
            while (i <= j) {
                while (isLessThanCurrent(i)) {
                    i++;
                }
                while (isGreaterThanCurrent(j)) {
                    j--;
                }
                // When both scans stop on the same index, that element equals the pivot, so it
                // needs no swap; stepping past it on both sides ends the loop.
                if (i <= j) {
                    if (i != j) {
                        swap(i, j);
                    }
                    i++;
                    j--;
                }
            }
            if (j - aLow < aHigh - i) {
                quickSort(aLow, j);
                aLow = i;
            } else {
                quickSort(i, aHigh);
                aHigh = j;
            }
        }
    }

    @Override
    public void dispose() {
    }
}
