/*
 * Is the four-long form of the double and triple long iterators; getLongValue returns the long
 * next returned.
 */
package com.selrobex.memory.structure;

/**
 * Iterates over elements of four longs: next moves to an element and returns its first long; the
 * getters read its longs until the following call of next.
 */
public interface QuadLongTapeIterator extends CollectionIterator {

    long next();

    long getLongValue();

    long getLongValue1();

    long getLongValue2();

    long getLongValue3();
}
