package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemoryAddressingSortableTape;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;

/**
 * Special base spilling supported sortable array  for addressing based arrays
 *
 * @param <I> the type of the multi input (dual face) iterator
 * @param <O> the type of the output collector
 * @param <H> the type of the heap sorter
 * @param <D> the type of the data area (addressing or elements area, depends on the implementation)
 * @param <M> the type of the addressing sortable tape
 * @param <SI> the type of skipping iterator
 */
abstract class BaseAddressingSpillingSupportedSortableArray<I extends MultiInputIterator, O extends OutputCollector, H extends Sorter<I, O>,
        D extends DataArea,
        M extends MemoryAddressingSortableTape<D>,
        SI extends CollectionIterator>
        extends BaseSpillingSupportedSortableArray<I, O, H, D, M, SI> {

    BaseAddressingSpillingSupportedSortableArray(M theMemorySortableTape,
                                                 DefaultFileReader theFileReader,
                                                 DefaultFileWriter theFileWriter,
                                                 int theSpillingBufferSize,
                                                 SortOrder theDirection,
                                                 OperationTracker theOperationTracker) {
        super(theMemorySortableTape,
            theFileReader,
            theFileWriter,
            theSpillingBufferSize,
            theDirection,
            theOperationTracker);
    }

    /**
     * Get the output collector used when building the disk index
     *
     * @return the index output collector
     */
    protected abstract O getIndexOutputCollector();

    /**
     * Create the disk index
     *
     * @param theTapeFileReader associated file reader
     * @return disk index
     */
    protected abstract BinaryIndex createDiskIndex(FileReader theTapeFileReader);

    /**
     * Create the memory index
     *
     * @param theTapeMemoryBlockChainAccessor the accessor of the tape memory block chain
     * @return memory index
     */
    protected abstract BinaryIndex createMemoryIndex(MemoryBlockChainByteReaderWriter theTapeMemoryBlockChainAccessor);

    /**
     * Once the index is on disk the tape's memory blocks are no longer needed. Setting the actual
     * count to 0 lets all of them be released. Closing the writer then completes the index file
     * that the disk index reads.
     */
    protected void onDiskIndexBuilt() {
        final MemoryBlockChain aTapeMemoryBlockChain = mTapeArea.get();
        aTapeMemoryBlockChain.setActualBlocksCount(0);
        aTapeMemoryBlockChain.releaseUnusedBlocks();
        AutoCloser.close(mTapeFileWriter);
    }

    @Override
    protected void buildSortedIndex() {
        // This unsynchronized check is the fast path once an index exists; it is repeated under
        // the lock.
        if (mMemorySortableTape.isIndexBuilt()) {
            return;
        }

        synchronized (mLock) {
            // watch for thread race at the synchronized block
            if (mMemorySortableTape.isIndexBuilt()) {
                return;
            }

            // With no elements nothing is built and nothing is marked, so a later call checks
            // again.
            if (getTotalElementsCount() == 0) {
                return;
            }

            // Any spilled byte means some elements live only on disk, so the index must be built
            // on disk.
            if (getTotalSpilledBytes() > 0) {
                buildDiskSortedIndex();

                // mark the disk index as built
                mMemorySortableTape.markDiskIndexBuilt();
            } else {
                // use memory index
                mMemorySortableTape.buildMemorySortedIndex(mOperationTracker);
            }
        }
    }

    /**
     * Build the disk sorted index based on the spilled file and index file
     */
    protected void buildDiskSortedIndex() {
        // An existing spilled tape file means the index file was already written. Returning here
        // keeps it unchanged, and the caller still marks the disk index as built.
        if (mTapeArea.get().getSpilledFile() != null) {
            return; // the tape is already spilled to a file
        }

        try {
            // onStart is paired with onDone in the outer finally, so the tracker stays balanced
            // even if opening the writer throws.
            mOperationTracker.onStart(OperationType.SPILLING);

            // open target index file for spilling
            SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mTapeFileWriter, mTapeArea.get());
            // sort the existing elements in memory before spilling
            try {
                sortMemoryBlocksDataBeforeSpilling();

                // use index collector
                final O aIndexOutputCollector = getIndexOutputCollector();

                // sort the tape and store the result through the index output collector
                aIndexOutputCollector.reset();
                spillDataToFile(aIndexOutputCollector);
            } finally {
                // This runs even when sorting or spilling throws, so tape memory is released and
                // the writer closed in every case.
                onDiskIndexBuilt();
            }
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

}
