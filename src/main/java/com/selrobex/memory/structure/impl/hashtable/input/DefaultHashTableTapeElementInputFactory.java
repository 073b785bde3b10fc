/*
 * Wraps inputs made by an inner DefaultTapeElementInputFactory in three reusable hash table
 * inputs, one each for memory, byte-reader and spilling sources, all built with the element header
 * off and uniqueness mode on. Each create method rebinds the delegate of the matching wrapper and
 * returns that same wrapper. So a second call of one kind repoints the object handed out by the
 * first. Only cloneSpillingInput builds a fresh wrapper, over a DiskInput of its own. Reset and
 * dispose are passed on to the inner factory, which makes the delegates for all three wrappers.
 */
package com.selrobex.memory.structure.impl.hashtable.input;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DiskInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class DefaultHashTableTapeElementInputFactory implements HashTableTapeElementInputFactory {

    /**
     * Returned by every createMemoryInput overload, and the only wrapper whose element header and
     * uniqueness mode callers can change.
     */
    private final DefaultHashTableTapeElementInput mMemoryInput;
    private final DefaultHashTableTapeElementInput mByteReaderInput;
    /**
     * Makes each delegate the wrappers are bound to; this factory's reset and dispose act only on
     * it.
     */
    private final DefaultTapeElementInputFactory mTapeElementInputFactory;
    /**
     * Returned by all three createSpillingInput overloads, so only one spilling source is bound
     * through these calls at a time.
     */
    private final DefaultHashTableTapeElementInput mSpillingMemoryInput;
    /**
     * Used only by cloneSpillingInput to build its own DiskInput.
     */
    private final MemoryContext mMemoryContext;


    /**
     * A null chain factory is passed on to the inner factory.
     */
    public DefaultHashTableTapeElementInputFactory(MemoryContext theMemoryContext) {
        this(theMemoryContext, null);
    }

    public DefaultHashTableTapeElementInputFactory(MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mMemoryContext = theMemoryContext;
        try {
            mMemoryInput = new DefaultHashTableTapeElementInput();
            mByteReaderInput = new DefaultHashTableTapeElementInput();
            mSpillingMemoryInput = new DefaultHashTableTapeElementInput();
            mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext,
                                                                          theMemoryBlockChainFactory);
            mMemoryInput.setUniquenessMode(true);
            mMemoryInput.setElementHeader(false);

            mByteReaderInput.setElementHeader(false);
            mByteReaderInput.setUniquenessMode(true);
            
            mSpillingMemoryInput.setElementHeader(false);
            mSpillingMemoryInput.setUniquenessMode(true);
        }
        catch (Throwable t) {
            // Whatever was set up is released through dispose before the same throwable is
            // rethrown.
            dispose();

            throw t;
        }

        // Marked created only once construction has succeeded; dispose marks it released.
        Disposables.markCreated(this);
    }

    @Override
    public HashTableTapeElementInput createByteReaderInput(ByteReader theByteReader) {
        // Any input returned earlier by this method now reads from the new ByteReader.
        mByteReaderInput.setDelegate(mTapeElementInputFactory.createByteReaderInput(theByteReader));

        return mByteReaderInput;
    }

    @Override
    public HashTableTapeElementInput createMemoryInput(MemoryBlockChain theDataMemoryBlockChain, int theDataBlockOffset, int theDataBlockIndex) {
        mMemoryInput.setDelegate(
                mTapeElementInputFactory.createMemoryInput(theDataMemoryBlockChain,
                                                           theDataBlockOffset,
                                                           theDataBlockIndex));

        return mMemoryInput;
    }

    @Override
    public HashTableTapeElementInput createSpillingInput(FileReader theDiskInput, long theAddress) {
        mSpillingMemoryInput.setDelegate(mTapeElementInputFactory.createSpillingInput(theDiskInput, theAddress));

        return mSpillingMemoryInput;
    }

    @Override
    public HashTableTapeElementInput createSpillingInput(FileReader theDiskInput) {
        mSpillingMemoryInput.setDelegate(mTapeElementInputFactory.createSpillingInput(theDiskInput));
        
        return mSpillingMemoryInput;
    }

    @Override
    public HashTableTapeElementInput createSpillingInput(FileReader theDiskInput, long theAddress, long theLength, MemoryBlockChain theBufferMemoryBlockChain) {
        mSpillingMemoryInput.setDelegate(mTapeElementInputFactory.createSpillingInput(theDiskInput,
                                                                                      theAddress,
                                                                                      theLength,
                                                                                      theBufferMemoryBlockChain));
        
        return mSpillingMemoryInput;
    }

    @Override
    public HashTableTapeElementInput createMemoryInput(MemoryContext theMemoryContext, MemoryBlockChain theDataMemoryBlockChain, long theAddress) {
        // Splits the flat address into an in-block offset and a block index using the mask and bit
        // position of the given context, not the one held by this factory, then binds as the
        // offset and index overload does.
        mMemoryInput.setDelegate(mTapeElementInputFactory.createMemoryInput(theDataMemoryBlockChain,
                                                                            Utilities.getOffset(theAddress, theMemoryContext.getBlockSizeMask()),
                                                                            Utilities.getIndex(theAddress, theMemoryContext.getBlockSizeBitPosition())));
        
        return mMemoryInput;
    }

    /**
     * This returns a separate spilling wrapper over its own disk input, not the shared ones. A later
     * createSpillingInput call does not rebind it.
     */
    @Override
    public TapeElementInput cloneSpillingInput(FileReader theDiskInput, long theAddress, long theLength, MemoryBlockChain theBufferMemoryBlockChain) {
        DefaultHashTableTapeElementInput aClone = new DefaultHashTableTapeElementInput();
        aClone.setElementHeader(false);
        aClone.setUniquenessMode(true);
        final DiskInput aDiskInput = new DiskInput(mMemoryContext);
        try {
            aDiskInput.clone(theDiskInput, theAddress, theLength, theBufferMemoryBlockChain);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        // The wrapper is bound only after the clone succeeded; an IOException is rethrown
        // unchecked and no wrapper is returned.
        aClone.setDelegate(aDiskInput);

        return aClone;
    }

    @Override
    public HashTableTapeElementInput createMemoryInput(MemoryBlock theMemoryBlock, int theOffset, int theLength) {
        mMemoryInput.setDelegate(mTapeElementInputFactory.createMemoryInput(theMemoryBlock,
                                                                            theOffset,
                                                                            theLength));

        return mMemoryInput;
    }

    @Override
    public void reset() {
        // The wrappers keep their delegates and settings; only the inner factory is reset.
        mTapeElementInputFactory.reset();
    }

    @Override
    public void dispose() {
        // Only the inner factory is closed; the three wrappers are left as they are.
        Disposables.markReleased(this);

        AutoCloser.close(Disposables.asCloseable(mTapeElementInputFactory));
    }

    @Override
    public void setElementHeader(boolean theIsElementHeader) {
        // Only memory inputs take this setting; byte-reader, spilling and cloned inputs keep the
        // header off.
        mMemoryInput.setElementHeader(theIsElementHeader);
    }

    @Override
    public void setUniquenessMode(boolean theUniquenessMode) {
        // The argument reaches memory inputs only; the spilling and byte-reader wrappers are set
        // back to uniqueness mode on whatever is passed.
        mMemoryInput.setUniquenessMode(theUniquenessMode);
        mSpillingMemoryInput.setUniquenessMode(true);
        mByteReaderInput.setUniquenessMode(true);
    }
}
