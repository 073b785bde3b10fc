package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.BaseIndexOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.MemoryIndex;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.ConventionalMemorySortableTape;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Supplier;

/**
 * Special sorted array which supports conventional based output
 */
abstract class BaseConventionalSpillingSupportedSortableArray<I extends GenericMultiInputIterator,
        O extends ConventionalOutputCollector<TapeElementInput>,
        H extends Sorter<I, O>,
        SI extends CollectionIterator,
        COMPARATOR,
        MC extends ConventionalMemorySortableTape<COMPARATOR>>
        extends BaseAddressingSpillingSupportedSortableArray<I, O, H, MemoryBlockAddressArea, MC, SI> {

    /**
     * Disk index created for spilled data file
     */
    protected final BinaryIndex mDiskIndex;

    /**
     * Memory index built for non spilled data
     */
    protected final BinaryIndex mMemoryIndex;

    /**
     * The disk file reader which is associated with data spilling
     */
    protected final FileReader<FileInputStream> mDataFileReader;

    /**
     * The data file writer which is used for data spilling
     */
    private final FileWriter<FileOutputStream> mDataFileWriter;

    /**
     * the reader associated with the spilling blob iterators
     */
    private final FileReader<FileInputStream> mBlobDataFileReader;

    /**
     * The byte reader object supplier
     */
    protected final ObjectSupplier<ByteReader> mReaderObjectSupplier;

    /**
     * The supplier of the data memory block chain object
     */
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    /**
     * Custom index collector
     */
    protected final ConventionalOutputCollector<TapeElementInput> mIndexOutputCollector;

    /**
     * An external comparator object which wraps additional logic
     */
    protected final COMPARATOR mComparator;

    /**
     * Create a new addressing spilling supported sortable array
     *
     * @param theMemorySortableTape   the memory sortable tape
     * @param theFileReader           file reader for the address area spilling
     * @param theAddressingFileWriter file writer for address spilling
     * @param theDataFileReader       file reader for the data area spilling
     * @param theDataFileWriter       file writer for the data spilling
     * @param theSpillingBufferSize   the spilling buffer size
     * @param theDirection either sort direction
     * @param theComparator           external comparator
     * @param theOperationTracker     the parents operation track
     */
    BaseConventionalSpillingSupportedSortableArray(MC theMemorySortableTape,
                                                   DefaultFileReader theFileReader,
                                                   DefaultFileWriter theAddressingFileWriter,
                                                   DefaultFileReader theDataFileReader,
                                                   DefaultFileWriter theDataFileWriter,
                                                   int theSpillingBufferSize,
                                                   SortOrder theDirection,
                                                   COMPARATOR theComparator,
                                                   OperationTracker theOperationTracker) {
        super(theMemorySortableTape, theFileReader,
                theAddressingFileWriter,
                theSpillingBufferSize,
                theDirection,
                theOperationTracker);

        mComparator = theComparator;
        mDataFileReader = theDataFileReader;
        mDataFileWriter = theDataFileWriter;

        mReaderObjectSupplier = new ObjectSupplier<>(); // by default without any actual object
        mDataMemoryBlockChainSupplier = theMemorySortableTape.getDataMemoryBlockChainSupplier();

        // The index collector forwards elements to the spilling collector and writes index entries
        // through the addressing writer.
        mIndexOutputCollector = new IndexOutPutCollector(
                (ConventionalOutputCollector<TapeElementInput>) mSpillingOutputCollector,
                theAddressingFileWriter,
                theOperationTracker);

        // The overridden factories below read mTapeArea, mTapeMemoryBlockChainAccessor and
        // mDataMemoryBlockChainSupplier. The supplier must therefore be assigned before these
        // calls.
        mDiskIndex = createDiskIndex(mTapeFileReader);
        mMemoryIndex = createMemoryIndex(mTapeMemoryBlockChainAccessor);
        mBlobDataFileReader = new DefaultFileReader(theSpillingBufferSize);
    }

    @Override
    protected boolean isEmpty() {
        // Only the data chain's memory element count is checked here, so data held solely in
        // spilled files counts as empty.
        return mTapeArea.get().isEmpty() || mDataMemoryBlockChainSupplier.get().getMemoryElementsCount() == 0;
    }

    @Override
    public SI getSkippingTapeIterator() {
        return super.getSkippingTapeIterator();
    }

    @Override
    public SI createSkippingTapeIterator() {
        return super.createSkippingTapeIterator();
    }

    /**
     * Spill blob the specified object using specified serializer
     *
     * @param theObject  the object
     * @param theFactory the factory used for writing a blob object
     * @param <T>        the type of the blob object
     */
    public <T> void spillBlob(final T theObject, ObjectWriterFactory<T> theFactory) {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);

            // The object is first serialized to a temporary file. That file is then read back and
            // spilled like any other byte reader, and it is deleted in the finally block whether
            // or not spilling succeeds.
            final File aBlobFile = SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());
            try {
                // writeOnDisk closes the data writer before returning. That order matters, because
                // doSpillBlob points the same writer at the new destination file.
                writeOnDisk(theObject, theFactory, aBlobFile);

                // spill the blob reader data using the same spilling api
                mBlobDataFileReader.setInput(aBlobFile);

                doSpillBlob(mBlobDataFileReader);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            } finally {
                // close the blob reader and delete the temporary blob file
                AutoCloser.close(
                        mBlobDataFileReader,
                        () -> SpillingUtil.deleteFile(aBlobFile)
                );
            }
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * Spill blob the specified byte reader
     *
     * @param theDataReader the array byte reader representing the blob object
     */
    public void spillBlob(final ByteReader theDataReader) {
        // This overload spills an existing byte reader directly, without a temporary file.
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            doSpillBlob(theDataReader);
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * Spill blob the specified byte reader
     *
     * @param theDataReader the array byte reader representing the blob object
     */
    private void doSpillBlob(final ByteReader theDataReader) {
        // The shared sorter is reconfigured on every call: it gets the sorting chunk size and is
        // rewired to the blob dual iterator and the spilling collector.
        final H aHeapSorter = getHeapSorter();
        aHeapSorter.setChunkSize(mSortingChunkSize);
        aHeapSorter.resetTo(getBlobToSpilledDualIterator(), (ConventionalOutputCollector<TapeElementInput>) mSpillingOutputCollector);
        // create the destination file for the newly spilled data
        final File aDestinationFile = SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());
        try {
            // Opens the reader on the current spilled data and points the data writer at the new
            // destination file.
            onSpillingStarted(aDestinationFile);
            // expose the blob data reader to the iterators
            mReaderObjectSupplier.set(theDataReader);
            // Drains the dual iterator through the spilling collector into the destination file.
            aHeapSorter.assembleAll();
        } finally {
            // Cleared in finally so that no iterator keeps reading the caller's reader after this
            // method returns.
            mReaderObjectSupplier.set(null);
            // Also runs in finally, so the reader and writer are closed and the spilled-file
            // bookkeeping is updated even when assembling throws.
            onSpillingDone(aDestinationFile);
        }
    }

    /**
     * Get tape iterator on all elements
     *
     * @return tape iterator
     */
    public abstract TapeIterator getTapeIterator();

    protected abstract int slotSizeBitPosition();

    /**
     * @return true in case data is spilled
     */
    @Override
    protected boolean isDataSpilled() {
        // Only bytes spilled from the data chain count here; spilled tape bytes are not
        // considered.
        return mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes() > 0;
    }

    /**
     * Write the spilling object of type <b>T</b>
     *
     * @param theObject          the array blob object
     * @param theFactory         the serializer used for the specified object
     * @param theDestinationFile the file where the blob object should be written
     * @param <T>                the type of the blob object
     */
    private <T> void writeOnDisk(final T theObject, final ObjectWriterFactory<T> theFactory, File theDestinationFile) {
        try {
            // The writer is closed in finally, so the blob file is complete before it is read
            // back.
            mDataFileWriter.setOutput(theDestinationFile);
            final ObjectWriter<T> aObjectWriter = theFactory.writer(mDataFileWriter);
            aObjectWriter.write(theObject);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        } finally {
            AutoCloser.close(mDataFileWriter);
        }
    }

    @Override
    protected MemoryIndex createMemoryIndex(MemoryBlockChainByteReaderWriter theTapeMemoryBlockChainAccessor) {
        return new MemoryIndex(mTapeMemoryBlockChainAccessor, mDataMemoryBlockChainSupplier);
    }

    @Override
    protected DiskIndex createDiskIndex(FileReader theTapeFileReader) {
        return new DiskIndex(theTapeFileReader, mTapeArea, mDataMemoryBlockChainSupplier);
    }

    @Override
    protected void onSpillingStarted(File theNewSpilledFile) {
        // Previously spilled data is read while the merged result is written to a new file, so the
        // old file is never overwritten in place.
        SpillingUtil.openDiskReader(mDataFileReader, mDataMemoryBlockChainSupplier.get());
        try {
            mDataFileWriter.setOutput(theNewSpilledFile);
        } catch (FileNotFoundException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected void onSpillingDone(File theNewSpilledFile) {
        // Order matters. The reader and writer are closed before the old data file is deleted. The
        // new file is then recorded, and only after that are both chains' memory reset, since
        // their contents now live in that file.
        AutoCloser.close(
                mDataFileReader,
                mDataFileWriter,
                () -> SpillingUtil.deleteFile(mDataMemoryBlockChainSupplier.get().getSpilledFile()), // delete previously spilled data file
                () -> mDataMemoryBlockChainSupplier.get().setSpilledFile(theNewSpilledFile),
                () -> mDataMemoryBlockChainSupplier.get().resetMemoryAfterSpill(true),
                () -> mTapeArea.get().resetMemoryAfterSpill(true)
        );
    }

    @Override
    protected void onDiskIndexBuilt() {
        super.onDiskIndexBuilt();
        // After the base class frees the tape blocks, the data chain's blocks are released the
        // same way.
        mDataMemoryBlockChainSupplier.get().setActualBlocksCount(0);
        mDataMemoryBlockChainSupplier.get().releaseUnusedBlocks();
    }

    @Override
    protected long getTotalSpilledBytes() {
        // Spilled bytes and element counts come from the data chain, not the tape. They decide
        // whether buildSortedIndex uses a disk or a memory index.
        return mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes();
    }

    @Override
    protected long getTotalElementsCount() {
        return mDataMemoryBlockChainSupplier.get().getTotalElementsCount();
    }

    /**
     * Get the input iterator based on the specified reader object supplier
     */
    protected abstract I getBlobInputIterator();

    /**
     * Get spilling blob iterator, which transfers elements into the file
     *
     * @return dual spilling iterator
     */
    protected abstract I getBlobToSpilledDualIterator();

    /**
     * Create custom byte reader based iterator
     *
     * @param theReaderSupplier the reader supplier
     * @return new disposable iterator
     */
    protected abstract I createByteReaderIterator(ObjectSupplier<ByteReader> theReaderSupplier);

    @Override
    public void dispose() {
        // The base class is disposed first, then the blob iterators, the indexes and the data
        // reader and writer. The caller's byte reader is dropped last, and the index collector is
        // reset.
        AutoCloser.close(
                () -> super.dispose(),
                getBlobInputIterator()::dispose,
                getBlobToSpilledDualIterator()::dispose,
                mDiskIndex,
                mMemoryIndex,
                mDataFileReader,
                mDataFileWriter::dispose,
                () -> mReaderObjectSupplier.set(null),
                mIndexOutputCollector::reset
        );
    }

    /**
     * Output collector which writes the elements into the spilled data file
     */
    final class SpillingOutputCollector implements ConventionalOutputCollector<TapeElementInput> {

        private final OperationTracker mOperationTracker;

        SpillingOutputCollector(OperationTracker theOperationTracker) {
            mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        }

        @Override
        public void collect(TapeElementInput theTapeElementInput) {
            // Each record is an 8-byte length followed by the element bytes, so a 20-byte element
            // spills 8 + 20 = 28 bytes. The cast makes the sum a long.
            final long aWrittenBytes = (long) Long.BYTES + theTapeElementInput.getElementLength();

            try {
                mDataFileWriter.writeLong(theTapeElementInput.getElementLength());
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }

            mDataFileWriter.writeByteReader(theTapeElementInput);

            // the element length written before the element counts as spilled bytes too
            mDataMemoryBlockChainSupplier.get().incrementTotalSpilledBytes(aWrittenBytes);

            // The tracker receives the same byte count that was added to the chain's spilled
            // total.
            mOperationTracker.onSpilling(aWrittenBytes);
        }
    }

    /**
     * Output collector which writes the index file
     */
    static final class IndexOutPutCollector extends BaseIndexOutputCollector {

        IndexOutPutCollector(ConventionalOutputCollector<TapeElementInput> theBaseCollector, FileWriter theIndexWriter, OperationTracker theOperationTracker) {
            super(theBaseCollector, theIndexWriter, theOperationTracker);
        }

    }

}
