package com.drasator.metrics;

/**
 * A marker interface for objects that measures properties about the knowledge graph.
 */
interface Measurer {
}
