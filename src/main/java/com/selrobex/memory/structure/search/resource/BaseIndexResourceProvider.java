/*
 * Binds a shared file reader to the spilled file of the current data block chain on open, and
 * closes that reader on close. open rethrows an IOException as unchecked, and a provider must be
 * opened before its reader is used.
 */
package com.selrobex.memory.structure.search.resource;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

abstract class BaseIndexResourceProvider implements IndexResourceProvider {
    protected final FileReader mDefaultFileReader;
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;

    BaseIndexResourceProvider(final FileReader theDefaultFileReader,
                              final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder) {
        mDefaultFileReader = theDefaultFileReader;
        mDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
    }

    @Override
    public void open() {
        try {
            // The chain is taken from the supplier at each open, so the reader follows whichever
            // chain the holder currently has.
            mDefaultFileReader.setInput(mDataMemoryBlockChainHolder.get().getSpilledFile());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void close() {
        AutoCloser.close(mDefaultFileReader);
    }
}
