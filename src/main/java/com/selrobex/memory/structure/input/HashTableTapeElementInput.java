package com.selrobex.memory.structure.input;

/**
 * An element input of a hash table: one value of a key, or the header of a key's segment.
 */
public interface HashTableTapeElementInput extends TapeElementInput {

    /**
     * @return the number of values of the key this element heads, 1 for a value that heads none
     */
    long getSegmentElementsCount();
}
