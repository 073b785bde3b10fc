package com.selrobex.memory.structure.impl.aggregator;

/**
 * How an aggregator folds the values of a secondary key.
 */
public interface AggregationPolicy {
}
