/*
 * Adds address bookkeeping around each element write of the conventional tape. Both writeBytes
 * overloads first check the address space and note the data area's current block index and offset.
 * They then let the parent write the element and enter the noted position. A second reader and
 * writer, configured like the spill file's, serve the address space and are closed on dispose
 * after the parent's resources.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;

import java.io.IOException;

/**
 * A tape whose elements are also entered in an address space (a hash table, an index): before an
 * element is written the address space must have room, and after it is written its address
 * (block index and offset in the data area) is entered. Both steps run inside the append, so a
 * lack of memory in either spills the tape and retries.
 *
 * @param <T> the collection type
 */
public abstract class ConventionalSpillingSupportedAddressingTape<T extends Collection> extends ConventionalSpillingSupportedTape<T> {

    protected final int mSpillingBufferSize;
    protected final DefaultFileReader mAddressingSpaceDefaultFileReader;
    protected final DefaultFileWriter mAddressingSpaceDefaultFileWriter;

    protected ConventionalSpillingSupportedAddressingTape(int theSpillingBufferSize, MemoryContext theMemoryContext, CollectionFactory<T> theCollectionFactory,
                                                          OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);
        mSpillingBufferSize = theSpillingBufferSize;
        // The address space gets its own reader and writer, with the same buffer size, file length
        // limit and sync chunk size as the spill file's in the parent.
        mAddressingSpaceDefaultFileReader = new DefaultFileReader(theSpillingBufferSize);
        mAddressingSpaceDefaultFileWriter = new DefaultFileWriter(theSpillingBufferSize, theMemoryContext.getMaxSpillingFileLength(),
                                                                  theMemoryContext.getSpillingSyncChunkSize());
    }

    protected int blockSizeBitPosition() {
        return mMemoryContext.getBlockSizeBitPosition();
    }

    /**
     * @return true if the address space can take the next element's address
     */
    protected abstract boolean checkAvailableAddressSpace();

    /**
     * Enters the address of the element just written, which starts at theOffset of block
     * theBlockIndex of the data area.
     */
    protected abstract void writeDataAddressToAddressSpace(int theBlockIndex, int theOffset) throws IOException;

    @Override
    protected void writeBytes(ByteReader theReader) throws IOException {
        // Checked before anything is written, so a full address space fails the append without
        // leaving an element in the data area that has no address.
        if (!checkAvailableAddressSpace()) {
            throw new OutOfMemoryException("Not enough memory");
        }
        // The position is taken before the parent's write, which moves the cursor on; read
        // afterwards it would point past the element. With the cursor at block 2, offset 96, the
        // address entered is (2, 96).
        final int aBlockIndex = mDataMemoryBlockChain.currentIndex();
        final int aOffset = mDataMemoryBlockChain.currentBlockOffset();
        super.writeBytes(theReader);
        // Entered only after the parent's write returns; if that write throws, no address is
        // added.
        writeDataAddressToAddressSpace(aBlockIndex, aOffset);
    }

    @Override
    protected <TT> void writeBytes(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        if (!checkAvailableAddressSpace()) {
            throw new OutOfMemoryException("Not enough memory");
        }
        // Same capture as the reader overload: index and offset before the write, address after
        // it.
        final int aBlockIndex = mDataMemoryBlockChain.currentIndex();
        final int aOffset = mDataMemoryBlockChain.currentBlockOffset();
        super.writeBytes(theObject, theFactory);
        writeDataAddressToAddressSpace(aBlockIndex, aOffset);
    }

    @Override
    public void dispose() {
        // The parent's disposal goes first, then the address space's reader and writer are closed.
        AutoCloser.close(super::dispose, mAddressingSpaceDefaultFileReader, mAddressingSpaceDefaultFileWriter);
    }
}
