/*
 * Reads the elements an array spilled, one per readNext, into a single reusable ElementReader.
 * restart takes the spilled byte count from the array's data chain and opens the reader on its
 * spill file, or closes the reader when there is no file. Each element is copied whole into the
 * reader's buffer, which current then hands out, so the previous element's bytes are overwritten.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Iterates over the elements an array spilled: its spill file holds them one after the other,
 * each a long length followed by the bytes.
 */
public final class DiskTapeIterator extends BaseArrayTapeIterator {

    private final FileReader mFileReader;
    private final MemoryBlocksDataArea mDataArea;
    private final ElementReader mReader = new ElementReader();
    /**
     * Bytes of spill data to read; 0 when the chain has no spill file, which ends iteration at
     * once.
     */
    private long mSpilledBytes;

    public DiskTapeIterator(FileReader theFileReader, MemoryBlockChainFactory theMemoryBlockChainFactory, MemoryBlocksDataArea theDataArea,
                            MemoryContext theMemoryContext, AtomicInteger theIteratorCounter) {
        super(theIteratorCounter);
        mFileReader = theFileReader;
        mDataArea = theDataArea;
    }

    @Override
    protected void restart() {
        final MemoryBlockChain aChain = mDataArea.get();
        mSpilledBytes = aChain.getTotalSpilledBytes();
        if (aChain.getSpilledFile() == null) {
            mFileReader.close();
            mSpilledBytes = 0;
        } else {
            SpillingUtil.openDiskReader(mFileReader, aChain);
        }
    }

    @Override
    protected boolean readNext() {
        try {
            // Iteration ends when the reader's position reaches the spilled byte count: with 100
            // spilled bytes and a 20-byte element, one read moves the position on by 8 + 20 = 28.
            if (mSpilledBytes == 0 || mFileReader.getPosition() >= mSpilledBytes) {
                return false;
            }
            final int aLength = (int) mFileReader.readLong();
            final byte[] aBytes = mReader.prepare(aLength);
            int aRead = 0;
            // A read may return fewer bytes than asked for, so this loops until the element is
            // complete; a read of zero or less before that is raised as an IOException.
            while (aRead < aLength) {
                final int aCount = mFileReader.read(aBytes, aRead, aLength - aRead);
                if (aCount <= 0) {
                    throw new IOException("Spill file ends inside an element");
                }
                aRead += aCount;
            }
            return true;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected TapeElementInput current() {
        return mReader;
    }

    @Override
    protected void release() {
        mFileReader.close();
    }
}
