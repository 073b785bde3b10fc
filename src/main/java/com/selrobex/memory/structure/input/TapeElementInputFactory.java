package com.selrobex.memory.structure.input;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

/**
 * Makes the element inputs over the places an element can be: a reader, a memory block, a block
 * chain or a spill file. A factory may hand out the same input object again, so an input is only
 * valid until the next call of the same kind.
 *
 * @param <T> the element input type
 */
public interface TapeElementInputFactory<T extends TapeElementInput> extends Disposable {

    /**
     * @return an input over all the reader's bytes
     */
    T createByteReaderInput(ByteReader theByteReader);

    /**
     * @return an input over theLength bytes at theOffset of the block
     */
    T createMemoryInput(MemoryBlock theMemoryBlock, int theOffset, int theLength);

    /**
     * @return an input over the element (a long length, then the bytes) at the block index and
     * offset of the chain
     */
    T createMemoryInput(MemoryBlockChain theDataMemoryBlockChain, int theDataBlockOffset, int theDataBlockIndex);

    /**
     * @return an input over the element (a long length, then the bytes) at theAddress of the file
     */
    T createSpillingInput(FileReader theDiskInput, long theAddress);

    /**
     * @return an input over the element at the reader's position, once the previous one is done
     */
    T createSpillingInput(FileReader theDiskInput);

    /**
     * @return an input over the element of theLength bytes at theAddress of the file, whose first
     * bytes are also buffered in theBufferMemoryBlockChain
     */
    T createSpillingInput(FileReader theDiskInput, long theAddress, long theLength, MemoryBlockChain theBufferMemoryBlockChain);

    /**
     * Forgets the inputs handed out.
     */
    void reset();
}
