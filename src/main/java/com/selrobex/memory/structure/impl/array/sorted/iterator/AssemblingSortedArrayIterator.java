package com.selrobex.memory.structure.impl.array.sorted.iterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;

import java.util.function.Supplier;

/**
 * Special iterator which assembles the given iterators on fly by utilizing the given sorter
 */
public final class AssemblingSortedArrayIterator<I extends MultiInputIterator,
        O extends OutputCollector,
        H extends Sorter<I, O>> implements CollectionIterator {

    /**
     * The heap sorter used on assembling time with the associated dual face iterator and output collector
     */
    private final H mHeapSorter;

    /**
     * The dual face iterator of the sorted array which represents the first pass iterator before assembling into the given output collector
     */
    private final I mDualIterator;

    /**
     * The output collector which may represent memory output collector or spilling output collector
     */
    private final O mOutputCollector;

    /**
     * The reader of the spilled file
     */
    private final FileReader mDiskReader;

    /**
     * The associated memory block chain object supplier
     */
    private final Supplier<MemoryBlockChain> mMemoryBlockChainSupplier;

    /**
     * A flag to check whether the iterator is started or not
     */
    private boolean isActive;

    /**
     * Create a new Assembling sorted array iterator on fly
     *
     * @param theDualIterator                 the dual iterator on a sorted collection
     * @param theHeapSorter                   heap sorter for assembling purpose
     * @param theOutputCollector              the output collector
     * @param theDiskReader                 the disk reader
     * @param theMemoryBlockChainObjectSupplier the supplier of the memory block chain of the array
     */
    public AssemblingSortedArrayIterator(
            I theDualIterator,
            H theHeapSorter,
            O theOutputCollector,
            FileReader theDiskReader,
            Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier) {
        mHeapSorter = theHeapSorter;
        mDiskReader = theDiskReader;
        mDualIterator = theDualIterator;
        mOutputCollector = theOutputCollector;
        mMemoryBlockChainSupplier = theMemoryBlockChainObjectSupplier;
    }

    @Override
    public boolean hasNext() {
        // Activation is lazy: the first hasNext after construction or a reset opens the disk
        // reader and rewires the sorter.
        if (!isActive) {
            activate();
        }

        // A true result from assemble ends the iteration. The iterator then resets itself and
        // closes the disk reader, so a later hasNext starts again from the beginning.
        if (mHeapSorter.assemble()) {
            reset();
            return false;
        }

        return true;
    }

    @Override
    public void reset() {
        // Clearing the flag makes the next hasNext open the reader again and reset the sorter.
        isActive = false;
        AutoCloser.close(mDiskReader); // close the currently opened disk reader
        mDualIterator.reset();
    }

    @Override
    public void dispose() {
        // Resetting first closes the reader and rewinds the dual iterator before the sorter,
        // reader and dual iterator are disposed.
        AutoCloser.close(
                this::reset,
                mHeapSorter::dispose,
                mDiskReader,
                mDualIterator::dispose
        );
    }

    @Override
    public void close() {
        reset();
    }

    /**
     * Prepare the iterator for the navigation
     */
    private void activate() {
        // The block chain is fetched now, not at construction, so the reader opens on whatever
        // spilled data exists when iteration starts.
        SpillingUtil.openDiskReader(mDiskReader, mMemoryBlockChainSupplier.get());

        isActive = true;
        // With a chunk size of 1, each hasNext call assembles a single element into the output
        // collector.
        mHeapSorter.setChunkSize(1); // assemble one element at a time
        mHeapSorter.resetTo(mDualIterator, mOutputCollector);
    }

}
