package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableTapeIterator;

/**
 * The spilling part of a hash table: keys with any number of values.
 */
public interface ConventionalSpillingSupportedHashTable extends ConventionalSpillingSupportedHashCollection {

    /**
     * @return the values of the key; the iterator is shared and valid until the next lookup
     */
    HashTableTapeIterator lookUpByKey(ByteReader theKeyReader);
}
