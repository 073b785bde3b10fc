/*
 * Narrows the aggregator's iterator to the hash table iterator and lets the comparator that groups
 * keys be set.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;

/**
 * An aggregator of byte elements ordered and hashed by a comparator.
 */
public interface ConventionalAggregator extends Aggregator {

    @Override
    ConventionalHashTableTapeIterator getTapeIterator();

    void setComparator(Comparator theComparator);
}
