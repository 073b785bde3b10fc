package com.selrobex.common.collect;

import java.util.Comparator;

import com.selrobex.common.base.CloseableIterator;

/**
 * An iterator over elements sorted by its {@link #comparator()} that can skip forward to a given element.
 */
public interface SkippingIterator<T> extends ResettableIterator<T>, CloseableIterator<T> {

    /**
     * Skips forward to the first remaining element that is greater or equal to the given one.
     *
     * @return whether there is such an element, i.e. {@link #hasNext()}
     */
    boolean skipTo(T theElement);

    /**
     * Like {@link #skipTo(Object)}, where the caller is only interested in elements up to the given bound
     * ({@code null} for none), so an implementation may stop early beyond it.
     */
    default boolean skipTo(final T theElement, final T theBound) {
        return skipTo(theElement);
    }

    /**
     * Returns the order of the elements.
     */
    Comparator<T> comparator();

    /**
     * Returns an estimate of the number of elements, -1 if unknown.
     */
    default long estimatedSize() {
        return -1L;
    }
}
