/*
 * Declares the per-input stepping and the restart that every multi-input iterator shares. Combined
 * iterators number their ids across their parts, left part first.
 */
package com.selrobex.memory.structure.sort.iterator;

import com.selrobex.common.base.Disposable;

/**
 * Several inputs, each a sequence of elements read one at a time, identified by 0 ..
 * {@link #getInputsCount()} - 1. A sorter merges them.
 */
public interface MultiInputIterator extends Disposable {

    int getInputsCount();

    /**
     * Moves input theInputId to its next element.
     *
     * @return false when the input has no more elements
     */
    boolean next(int theInputId);

    /**
     * Restarts every input.
     */
    void reset();
}
