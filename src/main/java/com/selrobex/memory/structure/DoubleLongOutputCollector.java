/*
 * Gets each element's two longs as separate arguments, in output order.
 */
package com.selrobex.memory.structure;

/**
 * Receives the elements of two longs a sorter emits.
 */
public interface DoubleLongOutputCollector extends OutputCollector {

    void collect(long theLongValue, long theLongValue1);
}
