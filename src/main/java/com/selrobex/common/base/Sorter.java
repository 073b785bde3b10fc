/*
 * Sorts a half-open range of an array in place using the comparator given to the constructor.
 * QuickSorter partitions ranges of 17 or more elements around a median-of-three pivot and finishes
 * shorter ranges with insertion sort. It recurses only into the smaller part, which keeps the
 * recursion depth logarithmic.
 */
package com.selrobex.common.base;

import java.util.Comparator;

/**
 * Sorts ranges of arrays in place.
 */
public abstract class Sorter<T> {

    protected final Comparator<? super T> mComparator;

    protected Sorter(final Comparator<? super T> theComparator) {
        mComparator = theComparator;
    }

    /**
     * Sorts the range {@code [theBegin, theEnd)} of the array.
     */
    public abstract void sort(T[] theArray, int theBegin, int theEnd);

    /**
     * An in-place quicksort (median of three pivots, insertion sort for short ranges); not stable.
     */
    public static class QuickSorter<T> extends Sorter<T> {

        private static final int INSERTION_THRESHOLD = 16;

        public QuickSorter(final Comparator<? super T> theComparator) {
            super(theComparator);
        }

        @Override
        public void sort(final T[] theArray, final int theBegin, final int theEnd) {
            // Converts the exclusive end to an inclusive high index. An empty range gives high
            // below low, so neither loop runs.
            quickSort(theArray, theBegin, theEnd - 1);
        }

        private void quickSort(final T[] theArray, int theLow, int theHigh) {
            while (theHigh - theLow >= INSERTION_THRESHOLD) {
                // The unsigned shift halves the sum correctly even if theLow + theHigh overflows
                // int.
                final int aMid = (theLow + theHigh) >>> 1;
                // These three swaps order low, mid and high, so the pivot is their median and the
                // ends act as bounds that stop the inner scans.
                if (mComparator.compare(theArray[aMid], theArray[theLow]) < 0) {
                    swap(theArray, aMid, theLow);
                }
                if (mComparator.compare(theArray[theHigh], theArray[theLow]) < 0) {
                    swap(theArray, theHigh, theLow);
                }
                if (mComparator.compare(theArray[theHigh], theArray[aMid]) < 0) {
                    swap(theArray, theHigh, aMid);
                }
                final T aPivot = theArray[aMid];
                int i = theLow;
                int j = theHigh;
                // Hoare-style partition: i moves right past smaller elements and j moves left past
                // larger ones, and elements equal to the pivot are swapped. When the loop ends,
                // [theLow, j] holds nothing larger than the pivot and [i, theHigh] nothing
                // smaller.
                while (i <= j) {
                    while (mComparator.compare(theArray[i], aPivot) < 0) {
                        i++;
                    }
                    while (mComparator.compare(theArray[j], aPivot) > 0) {
                        j--;
                    }
                    if (i <= j) {
                        swap(theArray, i++, j--);
                    }
                }
                // recurse into the smaller part, loop on the larger one
                if (j - theLow < theHigh - i) {
                    quickSort(theArray, theLow, j);
                    theLow = i;
                }
                else {
                    quickSort(theArray, i, theHigh);
                    theHigh = j;
                }
            }
            // Sorts what is left, which is at most 16 elements, by shifting larger elements right
            // until aElem fits.
            for (int i = theLow + 1; i <= theHigh; i++) {
                final T aElem = theArray[i];
                int j = i - 1;
                while (j >= theLow && mComparator.compare(theArray[j], aElem) > 0) {
                    theArray[j + 1] = theArray[j];
                    j--;
                }
                theArray[j + 1] = aElem;
            }
        }

        private static <T> void swap(final T[] theArray, final int theFirst, final int theSecond) {
            final T aTmp = theArray[theFirst];
            theArray[theFirst] = theArray[theSecond];
            theArray[theSecond] = aTmp;
        }
    }
}
