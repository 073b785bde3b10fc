/*
 * Adds to the spilling base a data area whose block chain holds the elements in write order.
 * createTape must run before appending: it fetches the chain, tries to secure a first block and
 * puts the cursor at its start. Element counts live in the chain. Disposal closes the files before
 * releasing the chain.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.DataAreaAccessor;
import com.selrobex.memory.structure.OperationTracker;

/**
 * A collection whose elements are written one after the other into a data area; when the area
 * gets no more memory the collection spills it to its file.
 *
 * @param <T> the collection type
 */
public abstract class DataAreaSpillingSupportedTape<T extends Collection> extends BaseSpillingSupportedTape<T> {

    /**
     * The data area's block chain, set by {@link #createTape()}.
     */
    protected MemoryBlockChain mDataMemoryBlockChain;

    protected DataAreaSpillingSupportedTape(int theSpillingBufferSize, MemoryContext theMemoryContext, CollectionFactory<T> theCollectionFactory,
                                            OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);
    }

    /**
     * @return the area the elements are written to
     */
    protected abstract DataAreaAccessor getDataArea();

    /**
     * Writes the elements held in memory to the spill file and frees the memory.
     */
    protected abstract void spillTapeToTheDisk();

    /**
     * Takes the first block of the data area. Without memory the tape starts empty and spills from
     * its first element on, unless the context asks to fail.
     */
    protected void createTape() {
        mDataMemoryBlockChain = getDataArea().get();
        // obtainNext is tried only when the chain has no block, so a chain that already holds
        // blocks is reused as it is. If it fails and the context does not ask to fail, the tape
        // goes on with an empty chain.
        if (mDataMemoryBlockChain.isEmpty() && !mDataMemoryBlockChain.obtainNext() && mMemoryContext.failOnNoMemoryDuringInit()) {
            throw new OutOfMemoryException("Unable to allocate at least one block of memory during query init");
        }
        // Runs in every case, so after this call the cursor is always at block 0, offset 0.
        mDataMemoryBlockChain.setCurrentBlock(0);
        mDataMemoryBlockChain.setCurrentBlockOffset(0);
    }

    /**
     * Counts an element appended to memory.
     */
    protected void incrementElementsCount() {
        // Both counters move together here; getLength reports only the total one.
        mDataMemoryBlockChain.incrementTotalElementsCount();
        mDataMemoryBlockChain.incrementMemoryElementsCount();
    }

    public long getLength() {
        // Before createTape the chain is still null and the length reads 0.
        return mDataMemoryBlockChain == null ? 0 : mDataMemoryBlockChain.getTotalElementsCount();
    }

    /**
     * Closes the spill file's writer and reader, gives the blocks back and deletes the spill file.
     */
    @Override
    public void dispose() {
        // The area is fetched once up front, and the lambda checks it for null, so a tape without
        // an area still closes its files.
        final DataAreaAccessor aDataArea = getDataArea();
        AutoCloser.close(super::dispose, () -> {
            if (aDataArea != null) {
                aDataArea.get().dispose();
            }
        });
    }
}
