package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Receives the segments a hash table merge emits: the header of each key's segment, then its values.
 */
public interface AggregatorOutputCollector extends ConventionalOutputCollector<TapeElementInput> {

    /**
     * Starts the segment of a key with theRecordsCount values.
     */
    void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount);
}
