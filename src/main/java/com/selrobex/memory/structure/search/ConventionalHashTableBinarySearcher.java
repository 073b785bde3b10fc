package com.selrobex.memory.structure.search;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Searches the spilled keys of a hash table's partition (24-byte index entries in order of
 * partition hash, hash and comparator) for the key in a context.
 */
public interface ConventionalHashTableBinarySearcher extends Disposable {

    /**
     * Searches the given index from now on.
     */
    void init(BinaryIndex theBinaryIndex);

    /**
     * @return the first entry of the context's partition whose key equals the context's key, -1
     * for none
     */
    long search(ConventionalHashTableContext theHashTableContext, long theSlotsCount);

    /**
     * @return true if the key of the entry equals the context's key
     */
    boolean equal(ConventionalHashTableContext theHashTableContext, long theSlotNumber);

    /**
     * @return the first value of the entry examined last; the data reader stands after it
     */
    TapeElementInput getActualTapeElementInput();
}
