/*
 * Gets each one-long element the sorter emits, in output order.
 */
package com.selrobex.memory.structure;

/**
 * Receives the elements of one long a sorter emits.
 */
public interface LongOutputCollector extends OutputCollector {

    void collect(long theLongValue);
}
