package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Comparator;

public interface NaryIndex<T extends SupportsContext> extends Disposable {

    /**
     * Block cache enabled, no reuse: each next() returns a fresh value that can be kept without
     * copying.
     */
    ReadOptions DEFAULT_READ_OPTS = new ReadOptions(BackendCache.Enabled, false);

    /**
     * Check to see if the triple or quad is in the index
     *
     * @param quad       the quad
     * @param canceller  check for cancellation requests
     * @return true if exists, false otherwise
     */
    boolean contains(T quad, CancelCheck canceller);

    /**
     * Get the {@link java.util.Comparator} used for comparing values by this index.
     *
     * @return the comparator
     */
    Comparator<T> comparator();

    /**
     * Get the {@link IndexOrder} for this index
     *
     * @return the order
     */
    IndexOrder order();

    /**
     * Get an iterator that starts at begin and ends at end, using the default read options.
     * @param begin start
     * @param end end
     * @param cancellation cancellation
     * @return an iterator
     */
    @MustBeClosed
    default SkippingIterator<T> iterator(T begin, T end, CancelCheck cancellation){
        // The overloads without ReadOptions all delegate with DEFAULT_READ_OPTS.
        return iterator(begin, end, DEFAULT_READ_OPTS, cancellation);
    }

    @MustBeClosed
    default SkippingIterator<T> iterator(T begin, CancelCheck cancellation) {
        return iterator(begin, DEFAULT_READ_OPTS, cancellation);
    }

    @MustBeClosed
    default SkippingIterator<T> iterator(CancelCheck cancellation) {
        return iterator(DEFAULT_READ_OPTS, cancellation);
    }

    /**
     * Iterates the whole index under the given options.
     */
    @MustBeClosed
    SkippingIterator<T> iterator(ReadOptions options, CancelCheck cancellation);

    /**
     * Get an iterator that starts at begin and ends at end
     *
     * @param begin start
     * @param end end
     * @param options read options
     * @param cancellation cancellation
     * @return an iterator
     */
    @MustBeClosed
    SkippingIterator<T> iterator(T begin, T end, ReadOptions options, CancelCheck cancellation);

    /**
     * Get an iterator that starts at begin and ends at the end of the index
     * @param begin start
     * @param options read options
     * @param cancellation cancellation
     * @return an iterator
     */
    @MustBeClosed
    SkippingIterator<T> iterator(T begin, ReadOptions options, CancelCheck cancellation);
}
