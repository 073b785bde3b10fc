package com.selrobex.common.collect;

import java.util.Comparator;

/**
 * An {@link Iterable} whose iterators are {@link SkippingIterator skipping iterators}.
 */
public interface SkippingIterable<T> extends Iterable<T> {

    @Override
    SkippingIterator<T> iterator();

    /**
     * Returns the order of the elements.
     */
    Comparator<T> comparator();
}
