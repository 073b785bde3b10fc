package com.selrobex.memory.structure.impl.array.sorted.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Special Sorted Index which operates on the data stored on disk
 */
public final class DiskIndex implements BinaryIndex {

    /**
     * The address area which contains spilled file
     */
    private final DataArea mAddressingArea;

    /**
     * The reader associated with the index file
     */
    private final FileReader mFileReader;

    /**
     * An object supplier of the block chain
     */
    private final Supplier<MemoryBlockChain> mBlockChainObjectSupplier;

    /**
     * Create a new disk index
     *
     * @param theIndexFileReader         the index file reader. Its input is set from the spilled file of the addressing area on open
     * @param theAddressingArea          the addressing area which holds the spilled index file
     * @param theBlockChainObjectSupplier the block chain supplier used for the slots count
     */
    public DiskIndex(FileReader theIndexFileReader,
                     DataArea theAddressingArea,
                     Supplier<MemoryBlockChain> theBlockChainObjectSupplier) {
        mFileReader = theIndexFileReader;
        mAddressingArea = theAddressingArea;
        mBlockChainObjectSupplier = theBlockChainObjectSupplier;
    }

    @Override
    public void open() {
        // With no spilled file the reader gets no input, since nothing of this area has been
        // written to disk yet.
        if (mAddressingArea.get().getSpilledFile() == null) {
            return;
        }

        try {
            // The spilled file is looked up on every open, so a file that replaced an earlier one
            // after a respill is the one read.
            mFileReader.setInput(mAddressingArea.get().getSpilledFile());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long slotsCount() {
        // The count comes from the supplied block chain on each call, not from the index file.
        return mBlockChainObjectSupplier.get().getTotalElementsCount();
    }

    @Override
    public ByteReader getSource() {
        return mFileReader;
    }

    @Override
    public void close() {
        AutoCloser.close(mFileReader);
    }
}
