/*
 * Declares the contract of a grouping collection. Callers create it, may choose unique keys mode
 * or a folding functor, and put elements. They then read the elements back key by key through the
 * iterator. reset empties it for reuse, and dispose, inherited from Collection, frees its memory
 * and spill files.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;

import java.io.IOException;

/**
 * Groups the elements put into it by key: its iterator gives the elements of each key together,
 * one per key in unique keys mode, or one folded element per key with an associative functor.
 */
public interface Aggregator extends Collection {

    /**
     * Takes the memory the aggregator starts with.
     */
    void createAggregator();

    /**
     * Adds the reader's bytes as one element, grouped with the other elements of its key.
     */
    void put(ByteReader theReader) throws IOException;

    /**
     * In unique keys mode the first element of each key is kept only.
     */
    void aggregateUniqueKeys(boolean theKeyUniqueness);

    /**
     * Folds the elements of a key with theFunctor, whose values start at theValuePosition of an
     * element.
     */
    void setFunctor(Functor theFunctor, long theValuePosition);

    /**
     * @return the iterator over the elements, key by key, restarted
     */
    TapeIterator<?> getTapeIterator();

    /**
     * Removes all elements, in memory and on disk.
     */
    void reset();
}
