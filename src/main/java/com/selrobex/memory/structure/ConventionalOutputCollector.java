/*
 * Takes each element as one object, where the long collectors take separate long arguments.
 */
package com.selrobex.memory.structure;

/**
 * Receives the elements a sorter emits, one at a time, in order.
 *
 * @param <T> the element type
 */
public interface ConventionalOutputCollector<T> extends OutputCollector {

    void collect(T theElement);
}
