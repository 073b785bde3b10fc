/*
 * Sets up the shared machinery of a spilling collection. The tracker is resolved once and handed
 * to the chain factory, so every chain made through that factory reports to the same tracker. One
 * writer and one reader are opened for the collection's spill file. Block geometry is read from
 * the context on each call, and dispose closes the two file streams.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.SpillingUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the memory-managed collections: the context, the tracker the collection's blocks are
 * reported to, and the buffered writer and reader of its spill file.
 *
 * @param <T> the collection type
 */
public abstract class BaseSpillingSupportedTape<T extends Collection> {

    protected final Logger mLogger = LoggerFactory.getLogger(getClass());

    protected final MemoryContext mMemoryContext;
    protected final OperationTracker mOperationTracker;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;
    protected final CollectionFactory<T> mCollectionFactory;
    protected final DefaultFileWriter mDiskDataBlocksWriter;
    protected final DefaultFileReader mDiskDataBlocksReader;

    protected BaseSpillingSupportedTape(int theSpillingBufferSize, MemoryContext theMemoryContext, CollectionFactory<T> theCollectionFactory,
                                        OperationTracker theOperationTracker) {
        mMemoryContext = theMemoryContext;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        mCollectionFactory = theCollectionFactory;
        // Built with the resolved tracker, not the raw argument, so chains report to whatever
        // resolveTracker returned.
        mMemoryBlockChainFactory = new MemoryBlockChainFactory(theMemoryContext, mOperationTracker);
        // The writer's buffer comes from the argument, while its file length limit and sync chunk
        // size come from the context; the reader uses the same buffer size.
        mDiskDataBlocksWriter = new DefaultFileWriter(theSpillingBufferSize, theMemoryContext.getMaxSpillingFileLength(),
                                                      theMemoryContext.getSpillingSyncChunkSize());
        mDiskDataBlocksReader = new DefaultFileReader(theSpillingBufferSize);
    }

    /**
     * @return the collection this tape implements
     */
    protected abstract T getCollection();

    protected int blockSize() {
        return mMemoryContext.getBlockSize();
    }

    protected int blockSizeMask() {
        return mMemoryContext.getBlockSizeMask();
    }

    /**
     * Closes the spill file's writer and reader.
     */
    public void dispose() {
        AutoCloser.close(mDiskDataBlocksWriter, mDiskDataBlocksReader);
    }
}
