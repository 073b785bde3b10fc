/*
 * next returns the first long and the getters expose both, so no element object is made per step.
 */
package com.selrobex.memory.structure;

/**
 * Iterates over elements of two longs: next moves to an element and returns its first long; the
 * getters read its longs until the following call of next.
 */
public interface DoubleLongTapeIterator extends CollectionIterator {

    long next();

    long getLongValue();

    long getLongValue1();
}
