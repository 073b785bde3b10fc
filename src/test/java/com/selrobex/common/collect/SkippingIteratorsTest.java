/*
 * Checks SkippingIterator and its combinators. The focus is skipTo: it moves forward to the first
 * element not smaller than the target and never moves back. The same rule must hold through union,
 * unionAll, concat, filter, iterateRange and transform, and for a custom iterator that returns one
 * reused array. The last test covers an UpdatablePriorityQueue whose elements change in place, a
 * sorted iterator that accepts new elements while running, and CloseableIterator helpers.
 */
package com.selrobex.common.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.selrobex.common.base.CloseableIterator;

public class SkippingIteratorsTest {

    private static final Comparator<Integer> ORDER = Comparator.naturalOrder();

    /**
     * The values must already be sorted by ORDER for skipTo to be meaningful.
     */
    private static SkippingIterator<Integer> of(final Integer... theValues) {
        return SkippingIterators.forArray(theValues, ORDER);
    }

    private static List<Integer> rest(final SkippingIterator<Integer> theIterator) {
        final List<Integer> aResult = new ArrayList<>();
        theIterator.forEachRemaining(aResult::add);
        return aResult;
    }

    /**
     * Returns the same int[] on every call and overwrites its only slot. A combinator that keeps
     * the array instead of reading it at once would see later values.
     */
    private static SkippingIterator<int[]> reusing(final Comparator<int[]> theOrder, final int... theValues) {
        return new AbstractSkippingIterator<int[]>(theOrder) {
            private final int[] mCurrent = new int[1];

            private int mNext = 0;

            @Override
            protected int[] computeNext() {
                if (mNext == theValues.length) {
                    return endOfData();
                }
                // mNext points past the element just returned, so the next call continues from
                // there.
                mCurrent[0] = theValues[mNext++];
                return mCurrent;
            }

            @Override
            protected int[] computeSkipTo(final int[] theTarget) {
                // mNext only grows, so a target behind the position leaves the iterator where it
                // is; the scan stops at the first value not smaller than the target.
                while (mNext < theValues.length && theValues[mNext] < theTarget[0]) {
                    mNext++;
                }
                return mNext < theValues.length ? computeNext() : null;
            }

            @Override
            protected void performReset() {
                // mCurrent needs no reset, because computeNext overwrites it before returning it.
                mNext = 0;
            }
        };
    }

    @Test
    public void skippingMovesToTheFirstElementNotSmallerThanTheTarget() {
        final SkippingIterator<Integer> aIterator = of(1, 3, 5, 7, 9);
        // In 1,3,5,7,9 the first value not smaller than 4 is 5.
        assertTrue(aIterator.skipTo(4));
        assertEquals(5, aIterator.next());
        // a target behind the position does not move back
        assertTrue(aIterator.skipTo(2));
        assertEquals(7, aIterator.next());
        // No value reaches 10, so skipTo reports false.
        assertFalse(aIterator.skipTo(10));
        // reset works even after the iterator is exhausted and gives the full sequence again.
        aIterator.reset();
        assertEquals(List.of(1, 3, 5, 7, 9), rest(aIterator));
    }

    @Test
    public void combinedIteratorsKeepTheOrder() {
        // union keeps a value found in both inputs once; unionAll keeps both copies of 3.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), rest(SkippingIterators.union(ORDER, of(1, 3, 5), of(2, 3, 4, 6))));
        assertEquals(List.of(1, 3, 3, 5), rest(SkippingIterators.unionAll(ORDER, of(1, 3, 5), of(3))));

        final SkippingIterator<Integer> aUnion = SkippingIterators.union(ORDER, of(1, 10, 20), of(5, 15, 25));
        // Each input skips on its own, the first to 20 and the second to 15, and the merge then
        // gives 15, 20, 25.
        assertTrue(aUnion.skipTo(12));
        assertEquals(List.of(15, 20, 25), rest(aUnion));

        // iterators that hand out one reused object (index readers with cache reuse): each element is read as returned
        final Comparator<int[]> aFirst = Comparator.comparingInt(theArray -> theArray[0]);
        final List<Integer> aRead = new ArrayList<>();
        // 3 is in both inputs and is read once. The values are read inside the consumer, while
        // each array still holds the element just returned.
        SkippingIterators.union(aFirst, reusing(aFirst, 1, 3, 5), reusing(aFirst, 3, 4)).forEachRemaining(theArray -> aRead.add(theArray[0]));
        assertEquals(List.of(1, 3, 4, 5), aRead);

        final SkippingIterator<Integer> aConcat = SkippingIterators.concat(of(1, 2), of(5, 6), of(9));
        // The skip passes over the whole first iterator and over 5 in the second.
        assertTrue(aConcat.skipTo(6));
        assertEquals(List.of(6, 9), rest(aConcat));

        assertEquals(List.of(4, 8), rest(SkippingIterators.filter(of(1, 4, 6, 8, 9), theValue -> theValue % 4 == 0)));
        // 1 and 9 fall outside 2..8. Neither bound is in the data, so this does not show whether
        // the bounds are inclusive.
        assertEquals(List.of(3, 5, 7), rest(SkippingIterators.iterateRange(of(1, 3, 5, 7, 9), 2, 8)));

        // transform needs both directions: String::valueOf maps elements, and Integer::valueOf
        // maps a string target back for skipping. The comparator compares strings by their numeric
        // value.
        final SkippingIterator<String> aStrings = SkippingIterators.transform(of(1, 2, 3), String::valueOf, Integer::valueOf,
                                                                             Comparator.comparing(Integer::valueOf));
        assertTrue(aStrings.skipTo("2"));
        assertEquals("2", aStrings.next());
    }

    @Test
    public void sortedIteratorsAndQueues() {
        final UpdatablePriorityQueue<int[]> aQueue = new UpdatablePriorityQueue<>(Comparator.comparingInt(theValue -> theValue[0]));
        final int[] aFirst = { 1 };
        aQueue.add(aFirst);
        aQueue.add(new int[] { 2 });
        aQueue.add(new int[] { 3 });
        // The element is changed while inside the queue. update() restores the order, so removal
        // gives 2, 3, then 5.
        aFirst[0] = 5;
        aQueue.update();
        assertEquals(2, aQueue.remove()[0]);
        assertEquals(3, aQueue.remove()[0]);
        assertEquals(5, aQueue.remove()[0]);
        assertTrue(aQueue.isEmpty());

        // After 1 is taken, the added 5 and 2 merge with the remaining 4 and 7 in sorted order.
        final QueuedSortedIterator<Integer> aQueued = SortedIterators.queued(List.of(1, 4, 7).iterator(), ORDER);
        assertEquals(1, aQueued.next());
        aQueued.add(5);
        aQueued.add(2);
        final List<Integer> aRest = new ArrayList<>();
        aQueued.forEachRemaining(aRest::add);
        assertEquals(List.of(2, 4, 5, 7), aRest);

        assertEquals(List.of(1, 2, 3), CloseableIterator.toList(CloseableIterator.concat(CloseableIterator.singleton(1),
                                                                                          CloseableIterator.toCloseable(List.of(2, 3).iterator()))));
        // limit stops after two of the three elements.
        assertEquals(2L, CloseableIterator.size(CloseableIterator.limit(CloseableIterator.toCloseable(List.of(1, 2, 3).iterator()), 2)));
    }
}
