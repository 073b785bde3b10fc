/*
 * Creates the inputs that read hash table elements, either from a memory chain at an address or
 * from a spill file at an address and length. The spill input reads through a buffer chain. Two
 * setters change how later memory inputs read an element.
 */
package com.selrobex.memory.structure.input;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;

/**
 * Makes the element inputs of a hash table. In uniqueness mode the keys have one value each; out
 * of it, a value held in memory carries a tail linking it to the other values of its key, which the
 * inputs leave out.
 */
public interface HashTableTapeElementInputFactory extends TapeElementInputFactory<HashTableTapeElementInput> {

    /**
     * @return an input over the element (a long length, then the bytes) at theAddress of the chain
     */
    HashTableTapeElementInput createMemoryInput(MemoryContext theMemoryContext, MemoryBlockChain theDataMemoryBlockChain, long theAddress);

    /**
     * @return an input over the element of theLength bytes at theAddress of the file
     */
    TapeElementInput cloneSpillingInput(FileReader theDiskInput, long theAddress, long theLength, MemoryBlockChain theBufferMemoryBlockChain);

    /**
     * Whether memory inputs start at the element's length.
     */
    void setElementHeader(boolean theIsElementHeader);

    /**
     * Switches between keys with one value each and values that carry the tail linking them to
     * their key's other values.
     */
    void setUniquenessMode(boolean theUniquenessMode);
}
