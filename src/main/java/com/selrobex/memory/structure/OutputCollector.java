package com.selrobex.memory.structure;

/**
 * Receives what a sorter emits.
 */
public interface OutputCollector {

    /**
     * Prepares the collector for a new output; by default there is nothing to do.
     */
    default void reset() {
    }
}
