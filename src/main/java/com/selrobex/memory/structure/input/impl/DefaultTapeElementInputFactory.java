/*
 * Hands out reusable TapeElementInput objects that read from a ByteReader, a single memory block,
 * a memory block chain, or spilled disk data. Each create method re-initialises one of four
 * long-lived input instances and returns that same instance, so a returned input stays valid only
 * until the next call to the same method. The spilling methods need a block chain from the
 * optional chain factory; the constructor tries to obtain one block of it up front. The buffered
 * spilling overload copies up to one block of bytes from a caller's chain into that block before
 * cloning the disk input.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.DefaultMemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;

public final class DefaultTapeElementInputFactory implements TapeElementInputFactory<TapeElementInput> {
    /**
     * Shared by all three createSpillingInput overloads, so a call to any of them replaces the
     * state set by an earlier one.
     */
    private final DiskInput mSpillingInput;
    private final MemoryInput mMemoryInput;
    private final MemoryContext mMemoryContext;
    private final ByteReaderInput mByteReaderInput;
    private final MemoryBlockInput mMemoryBlockInput;
    /**
     * Stays null when no chain factory is given; each spilling method then fails at its
     * checkNotNull.
     */
    private final DefaultMemoryBlockChain mSpilledMemoryBlockChain;
    private final MemoryBlockChainByteReaderWriterImpl mMemoryBlockChainByteAccessor;
    /**
     * The chain inside this holder is swapped just before each buffered copy, so the accessor
     * built once in the constructor reads from whichever buffer chain is current.
     */
    private final ObjectSupplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier = new ObjectSupplier<>();

    public DefaultTapeElementInputFactory(final MemoryContext theMemoryContext) {
        // Without a chain factory, only the byte reader and memory inputs can be created.
        this(theMemoryContext, null);
    }

    public DefaultTapeElementInputFactory(final MemoryContext theMemoryContext,
                                          final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // If any step below throws, the finally block disposes whatever members were already
        // built, and markCreated is never reached.
        boolean aInitialized = false;
        try {
            mMemoryContext = theMemoryContext;

            mByteReaderInput = new ByteReaderInput();
            mMemoryInput = new MemoryInput(theMemoryContext);
            mSpillingInput = new DiskInput(theMemoryContext);
            mMemoryBlockInput = new MemoryBlockInput();
            mSpilledMemoryBlockChain = theMemoryBlockChainFactory != null
                    ? theMemoryBlockChainFactory.createMemoryBlockChain()
                    : null;
            mMemoryBlockChainByteAccessor = new MemoryBlockChainByteReaderWriterImpl(mMemoryBlockChainObjectSupplier,
                                                                                    theMemoryContext);

            if (mSpilledMemoryBlockChain != null) {
                // Obtaining one block tests that memory is available. A failure is fatal only when
                // the context asks for it; otherwise the chain may stay empty, and the buffered
                // overload then falls back to the plain address read.
                boolean success = mSpilledMemoryBlockChain.obtainNext();
                if (!success && mMemoryContext.failOnNoMemoryDuringInit()) {
                    throw new OutOfMemoryException("Unable to allocate at least one block of memory during query init");
                }

                // Resets the chain after the trial block is obtained, before any input uses it.
                mSpilledMemoryBlockChain.reset();
            }
            aInitialized = true;
        } finally {
            if (!aInitialized) {
                dispose();
            }
        }

        Disposables.markCreated(this);
    }

    @Override
    public TapeElementInput createByteReaderInput(final ByteReader theByteReader) {
        // The same instance is re-initialised on every call, so an earlier result now reads from
        // the new reader.
        mByteReaderInput.init(theByteReader);
        return mByteReaderInput;
    }

    @Override
    public TapeElementInput createMemoryInput(final MemoryBlock theMemoryBlock, final int theOffset, final int theLength) {
        mMemoryBlockInput.init(theMemoryBlock, theOffset, theLength);
        return mMemoryBlockInput;
    }

    @Override
    public TapeElementInput createMemoryInput(final MemoryBlockChain theDataMemoryBlockChain,
                                              final int theDataBlockOffset,
                                              final int theDataBlockIndex) {
        // The cast requires a DefaultMemoryBlockChain; any other implementation throws
        // ClassCastException.
        mMemoryInput.init((DefaultMemoryBlockChain) theDataMemoryBlockChain, theDataBlockOffset, theDataBlockIndex);
        return mMemoryInput;
    }

    @Override
    public TapeElementInput createSpillingInput(final FileReader theDiskInput, final long theAddress) {
        Preconditions.checkNotNull(mSpilledMemoryBlockChain, "cannot use this method unless memory block chain was supplied");
        try {
            // The reader is positioned before init so the input starts reading at the given
            // address.
            theDiskInput.setPosition(theAddress);

            // The chain is reset so that blocks filled for a previous spilled element do not carry
            // over.
            mSpilledMemoryBlockChain.reset();
            mSpillingInput.init(theDiskInput, mSpilledMemoryBlockChain);
            return mSpillingInput;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public TapeElementInput createSpillingInput(final FileReader theDiskInput) {
        Preconditions.checkNotNull(mSpilledMemoryBlockChain, "cannot use this method unless memory block chain was supplied");
        try {
            // The current spilling state is finished before re-initialising. The reader's position
            // is left unchanged, so reading continues from wherever the reader stands.
            mSpillingInput.finish();
            mSpillingInput.init(theDiskInput, mSpilledMemoryBlockChain);
            return mSpillingInput;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public TapeElementInput createSpillingInput(final FileReader theDiskInput,
                                                final long theAddress,
                                                final long theLength,
                                                final MemoryBlockChain theBufferMemoryBlockChain) {
        Preconditions.checkNotNull(mSpilledMemoryBlockChain, "cannot use this method unless memory block chain was supplied");
        // With no prefilled block available, the method reads straight from the address instead.
        if (mSpilledMemoryBlockChain.isEmpty() || theBufferMemoryBlockChain.isEmpty()) {
            return createSpillingInput(theDiskInput, theAddress);
        }

        final MemoryBlock aTargetMemoryBlock = mSpilledMemoryBlockChain.get(0);
        mMemoryBlockChainObjectSupplier.set(theBufferMemoryBlockChain);
        // The accessor must start at offset 0 of the buffer chain that was just set.
        resetPosition();

        // Copies the element length plus two ints, capped at one block. For example, a length of
        // 100 with a block size of 4096 copies 108 bytes, while a length of 10000 copies 4096. The
        // cast is safe because the min is at most the int block size.
        aTargetMemoryBlock.copyFromReader(mMemoryBlockChainByteAccessor,
                                          0,
                                          (int) Math.min(theLength + Integer.BYTES + Integer.BYTES,
                                                          mMemoryContext.getBlockSize()));

        try {
            // The clone gets the reader, address and length together with the chain whose first
            // block now holds the copied bytes.
            mSpillingInput.clone(theDiskInput, theAddress, theLength, mSpilledMemoryBlockChain);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        return mSpillingInput;
    }

    @Override
    public void reset() {
        mSpillingInput.resetAddress();
        if (mSpilledMemoryBlockChain != null) {
            mSpilledMemoryBlockChain.reset();
        }
    }

    @Override
    public void dispose() {
        // The inputs are closed first, then the spilling address is reset, then the spilled chain
        // is closed; AutoCloser runs each step in that order.
        AutoCloser.close(this::disposeInput,
                         () -> {
                             if (mSpillingInput != null) {
                                 mSpillingInput.resetAddress();
                             }
                         },
                         Disposables.asCloseable(mSpilledMemoryBlockChain));
        Disposables.markReleased(this);
    }

    private void disposeInput() {
        AutoCloser.close(Disposables.asCloseable(mMemoryInput),
                         Disposables.asCloseable(mSpillingInput),
                         Disposables.asCloseable(mMemoryBlockInput),
                         Disposables.asCloseable(mByteReaderInput));
    }

    private void resetPosition() {
        mMemoryBlockChainByteAccessor.setPosition(0L);
    }
}
