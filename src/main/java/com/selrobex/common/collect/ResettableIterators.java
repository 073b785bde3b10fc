/*
 * Builds resettable iterators over iterables by asking the iterable for a fresh iterator on every
 * reset, with a close action chosen by the caller.
 */
package com.selrobex.common.collect;

import java.util.List;

/**
 * Factories of {@link ResettableIterator resettable iterators}.
 */
public final class ResettableIterators {

    private ResettableIterators() {
        throw new AssertionError();
    }

    /**
     * Returns an iterator over the elements of the list, which is read again after a reset.
     */
    public static <T> ResettableIterator<T> fromList(final List<T> theList) {
        // Closing does nothing, and after a reset, changes made to the list are seen.
        return fromIterable(theList, () -> {});
    }

    /**
     * Returns an iterator over the elements of the iterable that, when reset, starts a new iteration of it; closing
     * it runs the given action.
     */
    public static <T> ResettableIterator<T> fromIterable(final Iterable<T> theIterable, final Runnable theOnClose) {
        return new ResettableIterator<T>() {
            private java.util.Iterator<T> mIterator = theIterable.iterator();

            @Override
            public void reset() {
                // A reset abandons the current iterator and starts again at the first element.
                mIterator = theIterable.iterator();
            }

            @Override
            public boolean hasNext() {
                return mIterator.hasNext();
            }

            @Override
            public T next() {
                return mIterator.next();
            }

            @Override
            public void close() {
                // Runs the action on every call and does not stop iteration: hasNext and next keep
                // working afterwards.
                theOnClose.run();
            }
        };
    }
}
