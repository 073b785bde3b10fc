package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;

/**
 * A multi-input iterator over hash table elements.
 */
public interface HashTableMultiInputIterator extends ConventionalMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory> {
}
