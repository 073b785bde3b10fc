/*
 * Declares a merge step: resetTo picks the source and the sink, the mode and functor setters
 * decide how the values of a key are combined, and assembleAll drives the pass. containsInMemory
 * lets callers probe the in-memory side.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

/**
 * Assembles the keys of a hash table (spilled and in memory) into an output collector.
 */
public interface AggregatorAssembler extends Disposable {

    /**
     * Starts a new assembly of the segments of theIterator into theOutputCollector.
     */
    void resetTo(ConventionalSegmentedTapeIterator theIterator, AggregatorOutputCollector theOutputCollector);

    /**
     * Runs the pass set up by the last resetTo over every remaining segment, writing to that
     * call's collector.
     */
    void assembleAll();

    /**
     * In unique keys mode each key has one value.
     */
    void aggregateUniqueKeys(boolean theKeyUniqueness);

    /**
     * Sets the functor that folds the values of a key, and where the values are in the elements.
     */
    void setFunctor(Functor theFunctor, long theValuePosition);

    /**
     * @return true if the key of theElement, of the given hashes, is held in memory
     */
    boolean containsInMemory(int theHashCode, int thePartitionHashCode, ByteReader theElement);
}
