package com.selrobex.memory.structure.sort.sorters;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;

/**
 * Merges the sorted inputs of a multi-input iterator into an output collector, in chunks.
 *
 * @param <I> the input iterator type
 * @param <O> the output collector type
 */
public interface Sorter<I extends MultiInputIterator, O extends OutputCollector> extends Disposable {

    /**
     * Sets how many elements {@link #assemble()} emits at most.
     */
    void setChunkSize(long theChunkSize);

    /**
     * Starts a new merge of theInput into theOutputCollector, which must be an O.
     */
    void resetTo(I theInput, OutputCollector theOutputCollector);

    /**
     * Emits the next chunk of elements.
     *
     * @return true if there was nothing left to emit
     */
    boolean assemble();

    /**
     * Emits all remaining elements.
     */
    void assembleAll();

    /**
     * Merges all of theInput into theOutputCollector.
     */
    void assembleAll(I theInput, O theOutputCollector);
}
