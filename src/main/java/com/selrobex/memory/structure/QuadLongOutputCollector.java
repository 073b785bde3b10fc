/*
 * Gets each element's four longs as separate arguments, in the sorter's output order.
 */
package com.selrobex.memory.structure;

/**
 * Receives the elements of four longs a sorter emits.
 */
public interface QuadLongOutputCollector extends OutputCollector {

    void collect(long theLongValue, long theLongValue1, long theLongValue2, long theLongValue3);
}
