/*
 * Forwards each SkippingIterator call, including skipping, reset and close, to the wrapped
 * iterator. Subclasses override only what they change and reach the wrapped iterator through the
 * protected field.
 */
package com.selrobex.common.collect;

import java.util.Comparator;

/**
 * A {@link SkippingIterator} passing every call to another one.
 */
public class DelegatingSkippingIterator<T> implements SkippingIterator<T> {

    protected final SkippingIterator<T> mDelegate;

    public DelegatingSkippingIterator(final SkippingIterator<T> theDelegate) {
        mDelegate = theDelegate;
    }

    @Override
    public boolean hasNext() {
        return mDelegate.hasNext();
    }

    @Override
    public T next() {
        return mDelegate.next();
    }

    @Override
    public boolean skipTo(final T theElement) {
        return mDelegate.skipTo(theElement);
    }

    @Override
    public boolean skipTo(final T theElement, final T theBound) {
        return mDelegate.skipTo(theElement, theBound);
    }

    @Override
    public Comparator<T> comparator() {
        return mDelegate.comparator();
    }

    @Override
    public long estimatedSize() {
        return mDelegate.estimatedSize();
    }

    @Override
    public void reset() {
        mDelegate.reset();
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped iterator.
        mDelegate.close();
    }
}
