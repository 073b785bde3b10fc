/*
 * Gets each element's three longs as separate arguments, in output order.
 */
package com.selrobex.memory.structure;

/**
 * Receives the elements of three longs a sorter emits.
 */
public interface TripleLongOutputCollector extends OutputCollector {

    void collect(long theLongValue, long theLongValue1, long theLongValue2);
}
