package com.selrobex.memory.structure.iterator;

import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Iterates over values of a hash table.
 *
 * @param <T> the element input type
 */
public interface ConventionalHashTableTapeIterator<T extends TapeElementInput> extends TapeIterator<T> {
}
