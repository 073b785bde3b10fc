/*
 * Static helpers that feed values into IndexUpdaters and then call finish on them. Wrappers add
 * monitoring or sorting, and one builder appends to a SortedArray. The main update path merges
 * several sorted update streams through a priority queue into one deduplicated sequence, each
 * value paired with its own update function. Other overloads push values one at a time or in
 * buffered batches. The IndexedCollection overloads open an updater through theColl.update,
 * passing options that carry the function and an estimated size, and then reuse the buffered path.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.UpdatablePriorityQueue;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.impl.MonitoringIndexUpdater;
import com.selrobex.drasator.index.impl.SortingIndexUpdater;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Utility functions for working with {@link com.selrobex.drasator.index.IndexUpdater IndexUpdaters}.
 */
public class IndexUpdaters {

    /**
     * The cancel flag is polled when the pre-incremented counter reaches this value, after which
     * the counter resets, so with 25000 values it is polled at the 10000th and 20000th value and
     * once more after the loop.
     */
    private static final int CANCEL_INTERVAL = 10000;

    /**
     * Capacity of the fixed buffer used by the buffered update, so values reach the updater in
     * batches rather than singly.
     */
    private static final int BUFFER_SIZE = 1000;

    private IndexUpdaters() {
        // Throwing here keeps the utility class from being instantiated, even through reflection.
        throw new AssertionError();
    }

    /**
     * Returns an updater that monitors the rate of data added to {@code theBuilder} and reports updates to {@code theMonitor}.
     */
    public static <E> IndexUpdater<E> monitoring(final IndexUpdater<E> theBuilder, final ProgressMonitor theMonitor) {
        return new MonitoringIndexUpdater<E>(theBuilder, theMonitor);
    }

    /**
     * Returns an entry builder which sorts the entries before they are supplied to {@code theBuilder} during {@link com.selrobex.drasator.index.IndexUpdater#finish()
     * finish}.
     */
    public static <E> IndexUpdater<E> sorting(final IndexUpdater<E> theBuilder, final ExternalSorter<E> theSorter) {
        return new SortingIndexUpdater<E>(theBuilder, theSorter);
    }

    /**
     * Each value goes to the current end of the array, so the array holds values in arrival order.
     * The update function is ignored and every call reports ADDED while mSize counts the values.
     */
    static <T> IndexUpdater<T> sortedArrayBuilder(final SortedArray<T> theArray) {
        return new IndexUpdaterBase<T>() {
            @Override
            public Result value(final T theValue, final IndexUpdateFunction<T> theUpdateFunction) {
                mSize.incrementAndGet();
                theArray.insertAt(theArray.sizeAsInt(), theValue);
                return Result.ADDED;
            }
        };
    }

    /**
     * One update list skips the heap and goes straight to the single-stream loop. Several lists
     * are k-way merged: the heap's top is always the iterator with the smallest next value.
     */
    public static <T> void update(IndexUpdater<T> theUpdater, IndexUpdates<T> theUpdates, Comparator<T> theComparator) throws IndexException {

        final List<IndexUpdate<T>> aUpdateList = theUpdates.getUpdates();
        if (aUpdateList.size() == 1) {
            IndexUpdate<T> aEntry = aUpdateList.get(0);
            update(theUpdater, aEntry.getUpdateFunction(), aEntry.getElements(), theUpdates::areCancelled);
            return;
        }

        // The merge assumes each element iterator yields values ordered by theComparator. Only
        // then do equal values from different lists meet one after another and get dropped.
        Comparator<IndexDataIterator<T>> aItComparator = iteratorComparator(theComparator);
        UpdatablePriorityQueue<IndexDataIterator<T>> aHeap = new UpdatablePriorityQueue<>(aUpdateList.size(), aItComparator);

        for (int n = aUpdateList.size(), i = 0; i < n; i++) {
            IndexUpdate<T> aEntry = aUpdateList.get(i);

            if (aEntry.getElements().hasNext()) {
                // Empty iterators are left out because the heap comparator peeks each iterator's
                // head.
                aHeap.add(new IndexDataIterator<T>(aEntry.getElements(), aEntry.getUpdateFunction(), i));
            }
        }

        int aCounter = 0;
        T aPrev = null;
        while (!aHeap.isEmpty()) {
            IndexDataIterator<T> aIt = aHeap.peek();
            // The value is taken before the heap is fixed: the top iterator's head has now moved
            // on, so update re-sifts it, or remove drops it once exhausted.
            T aQuad = aIt.next();

            if (aIt.hasNext()) {
                aHeap.update();
            }
            else {
                aHeap.remove();
            }

            // Only the first of equal consecutive values is written, so its update function wins.
            // aPrev starts null, so the first value is never skipped.
            if (aQuad.equals(aPrev)) {
                continue;
            }

            // Skipped duplicates don't advance the counter, so cancellation is polled per 10000
            // values actually written.
            if (++aCounter >= CANCEL_INTERVAL) {
                if (theUpdates.areCancelled()) {
                    throw new CancellationException("Indexing cancelled");
                }
                aCounter = 0;
            }

            theUpdater.value(aQuad, aIt.getUpdateFunction());
            aPrev = aQuad;
        }

        // A cancelled merge throws before finish, so the updater is left unfinished.
        if (theUpdates.areCancelled()) {
            throw new CancellationException("Indexing cancelled");
        }

        theUpdater.finish();
    }

    private static <T> Comparator<IndexDataIterator<T>> iteratorComparator(Comparator<T> theComparator) {
        return (i1, i2) -> {
            int aCmp = theComparator.compare(i1.peek(), i2.peek());
            if (aCmp == 0) {
                // The arguments are reversed, so on a tie the higher list position sorts first.
                // For example, if list 0 inserts X and list 1 deletes X, the delete from list 1 is
                // applied and the insert is skipped as a duplicate.
                aCmp = Ints.compare(i2.getIndex(), i1.getIndex());
            }
            return aCmp;
        };
    }

    /**
     * Wraps a plain iterator as a peeking one, keeping its update function and its position in the
     * update list for tie-breaking.
     */
    private static class IndexDataIterator<T> extends AbstractIterator<T> implements PeekingIterator<T> {
        private final Iterator<T> mIterator;

        private final IndexUpdateFunction<T> mUpdateFunction;

        private final int mIndex;

        private IndexDataIterator(Iterator<T> theIterator, IndexUpdateFunction<T> theUpdateFunction, int theIndex) {
            mIterator = theIterator;
            mUpdateFunction = theUpdateFunction;
            mIndex = theIndex;
        }

        public IndexUpdateFunction<T> getUpdateFunction() {
            return mUpdateFunction;
        }

        public int getIndex() {
            return mIndex;
        }

        @Override
        protected T computeNext() {
            // endOfData marks exhaustion, so AbstractIterator reports hasNext false and the heap
            // entry is removed.
            return mIterator.hasNext() ? mIterator.next() : endOfData();
        }
    }

    /**
     * Each value is written with the same function, and cancellation is polled every
     * CANCEL_INTERVAL values and once before finish.
     */
    public static <T> void update(final IndexUpdater<T> theUpdater,
                                  final IndexUpdateFunction<T> theFunc,
                                  final Iterator<T> theValues,
                                  final BooleanSupplier theCancelFlag) throws IndexException {

        int aCounter = 0;
        boolean aChanged = false;

        while (theValues.hasNext()) {
            if (++aCounter >= CANCEL_INTERVAL) {
                if (theCancelFlag.getAsBoolean()) {
                    throw new CancellationException("Indexing cancelled");
                }
                aCounter = 0;
            }
            final IndexUpdater.Result aResult = theUpdater.value(theValues.next(), theFunc);
            aChanged = aChanged || aResult != IndexUpdater.Result.IGNORED;
        }

        if (theCancelFlag.getAsBoolean()) {
            throw new CancellationException("Indexing cancelled");
        }

        theUpdater.finish();
    }

    public static <T> void update(final IndexUpdater<T> theUpdater, final Iterator<T> theValues) throws IndexException {
        // Each value is added to the buffer. When add returns true, the whole buffer goes to the
        // updater as one batch and is cleared, and any partial batch left after the loop is sent
        // before finish.
        final BufferList<T> aBuffer = BufferLists.fixed(BUFFER_SIZE);

        while (theValues.hasNext()) {
            final T aValue = theValues.next();
            if (aBuffer.add(aValue)) {
                theUpdater.values(aBuffer);
                aBuffer.clear();
            }
        }

        if (!aBuffer.isEmpty()) {
            theUpdater.values(aBuffer);
        }

        theUpdater.finish();
    }

    /**
     * Load all the values from the supplied iterable into the updater.
     *
     * @param theUpdater the updater to use
     * @param theValues  the values to use
     */
    public static <T> void update(final IndexUpdater<T> theUpdater, final Iterable<T> theValues) throws IndexException {
        // A BufferList is handed over whole as a single batch, without being copied into another
        // buffer.
        if (theValues instanceof BufferList) {
            theUpdater.values((BufferList) theValues);
            theUpdater.finish();
        }
        else {
            update(theUpdater, theValues.iterator());
        }
    }

    /**
     * Update the given index with the records
     */
    public static <T> void update(final IndexUpdater<T> theUpdater, final T... theValues) throws IndexException {
        update(theUpdater, ArrayUtil.iterator(theValues));
    }

    /**
     * Store the given value within the supplied index.
     *
     * @param <T>        the type of value to write
     *
     * @return {@code true} if the index was modified, {@code false} if not
     *
     * @throws IndexException if there was a problem writing to the index
     */
    public static <T> boolean update(final IndexUpdater<T> theUpdater, final T theValue) throws IndexException {
        // The value is written without an explicit update function. Only IGNORED counts as no
        // change.
        final IndexUpdater.Result result = theUpdater.value(theValue);
        theUpdater.finish();
        return result != IndexUpdater.Result.IGNORED;
    }

    /**
     * Update the given index with the supplied values, using the size to provide more efficient option to the underlying index.
     *
     * @see #update(IndexedCollection, IndexUpdateFunction, Iterator)
     */
    public static <T> void update(final IndexedCollection<T> theColl, final IndexUpdateFunction<T> theFunc, final Iterable<T> theValues) throws IndexException {
        // The size is taken from a Collection directly, or from an IndexedCollection through a
        // saturated cast, so a long count above Integer.MAX_VALUE becomes Integer.MAX_VALUE. For
        // any other Iterable it stays null.
        Integer theSize = null;

        if (theValues instanceof Collection) {
            theSize = ((Collection) theValues).size();
        }
        else if (theValues instanceof IndexedCollection) {
            theSize = Ints.saturatedCast(((IndexedCollection) theValues).size());
        }

        update(theColl, theFunc, theSize, theValues.iterator());
    }

    /**
     * Update the given index with the records
     */
    public static <T> void update(final IndexedCollection<T> theColl, final IndexUpdateFunction<T> theFunc, final Iterator<T> theValues) throws IndexException {
        update(theColl, theFunc, null, theValues);
    }

    /**
     * Update the given index with the records
     */
    public static <T> void update(final IndexedCollection<T> theColl, final IndexUpdateFunction<T> theFunc, final T... theValues) throws IndexException {
        update(theColl, theFunc, theValues.length, ArrayUtil.iterator(theValues));
    }

    /**
     * Update the given index with the records
     */
    public static <T> void update(final IndexedCollection<T> theColl, final IndexUpdateFunction<T> theFunc, final T theValue) throws IndexException {
        update(theColl, theFunc, 1, Iterators.singletonIterator(theValue));
    }

    private static <T> void update(final IndexedCollection<T> theColl,
                                   final IndexUpdateFunction<T> theFunc,
                                   final Integer theSize,
                                   final Iterator<T> theValues) throws IndexException {
        try {
            // The options carry the update function plus ESTIMATED_SIZE, which may be null, and
            // the opened updater is filled through the buffered overload. An IOException from
            // opening it is rethrown as IndexException.
            update(theColl.update(IndexUpdateOptions.create(theFunc).set(IndexUpdateOptions.ESTIMATED_SIZE, theSize)), theValues);
        }
        catch (IOException theE) {
            throw new IndexException(theE);
        }
    }
}
