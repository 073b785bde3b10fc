package com.selrobex.common.collect;

import java.util.function.Predicate;

import com.selrobex.common.base.CloseableIterator;

/**
 * An iterator that can {@link #mark(Object) mark} a position and later {@link #resetToMark() go back} to it, and
 * whose elements can be restricted to those satisfying a predicate.
 */
public interface RestrictedMarkResetIterator<T> extends ResettableIterator<T>, CloseableIterator<T> {

    /**
     * Only the elements satisfying the predicate are returned from now on.
     */
    void restrict(Predicate<T> theRestriction);

    /**
     * Marks the position of the given element, which was the last one returned.
     */
    void mark(T theMark);

    /**
     * Goes back to the marked position.
     */
    void resetToMark();

    /**
     * Returns an independent iterator at the same position.
     */
    RestrictedMarkResetIterator<T> copy();
}
