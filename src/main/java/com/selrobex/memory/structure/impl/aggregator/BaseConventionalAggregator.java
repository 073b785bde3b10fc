/*
 * Holds key/value elements in an in-memory open-addressing hash tape and, when memory runs short,
 * merges them with any earlier spill file into a new file on disk. An incoming element takes one
 * of three paths in put: it is folded into its key's existing element by an associative functor,
 * stored once per key in unique-keys mode, or appended by the parent tape. A spill pairs an
 * assembler with a merged disk-and-memory iterator and an output collector that writes blocks and
 * adds to a shared byte counter. The blob path swaps the memory source for a byte reader.
 * getTapeIterator first flushes memory into the spill file if one exists, and setFunctor and
 * aggregateUniqueKeys push the effective one-per-key mode into both assemblers, both main
 * iterators and the tape.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.ConventionalAggregator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.aggregator.accessor.ElementWrapper;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.assembler.BlobAggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.assembler.DoubleIteratorAggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.BlobFunctorSpillingDiskOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.SpillingDiskOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorByteReaderAssemblingTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorByteReaderTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorDiskTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorMemoryAssemblingTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorResultTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.DefaultAggregatorTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedAddressingHashTape;
import com.selrobex.memory.structure.iterator.ConventionalHashTableTapeIterator;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableLong;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * Abstract aggregator whose subclasses, in the same package, can replace the result iterator and
 * the memory iterator through the two protected factory hooks.
 */
@SuppressWarnings("PMD.TooManyMethods")
abstract class BaseConventionalAggregator extends ConventionalSpillingSupportedAddressingHashTape<Aggregator> implements ConventionalAggregator {

    /**
     * Wraps the memory byte writer; putUniqueAndCalculate sets its length before handing it to the
     * functor as the existing element.
     */
    private final ElementWrapper mElementWrapper;
    /**
     * Shared by the byte reader iterator and the byte reader assembling iterator; spillBlob clears
     * it before each blob merge.
     */
    private final MutableBoolean mBlobFetchingMarker = new MutableBoolean();

    /**
     * Shared by both output collectors, which add to it while writing; each spill zeroes it first
     * and then copies the total into the data chain.
     */
    private final MutableLong mSpilledBytesCount;
    /**
     * Reads and writes the data memory chain, which is looked up through mDataAreaAccessor rather
     * than held directly.
     */
    private final MemoryBlockChainByteReaderWriter mMemoryByteWriter;

    /**
     * Merges the disk iterator with the memory iterator; the main assembler walks it while
     * spilling, and the result iterator walks it while reading.
     */
    final ConventionalSegmentedTapeIterator mAggregatorMainIterator;

    /**
     * Merges the same disk iterator with the byte reader iterator, so a streamed blob can be
     * combined with data already on disk.
     */
    private final ConventionalSegmentedTapeIterator mAggregatorMainBlobIterator;
    private final AggregatorByteReaderTapeIterator mMainBlobByteReaderIterator;
    /**
     * Returned by resolveIterator unless a subclass overrides it.
     */
    private final ConventionalHashTableTapeIterator mPKResultAggregatorTapeIterator;

    /**
     * Used by spillBlob; both assemblers receive the same functor and uniqueness settings.
     */
    final AggregatorAssembler mBlobAssembler;
    final AggregatorAssembler mAssembler;
    /**
     * Picked by spillBlob when no functor is set, and always used by spillTapeToTheDisk.
     */
    private final AggregatorOutputCollector mSpillingOutputCollector;
    /**
     * Picked by spillBlob whenever a functor is set, whether or not it is associative.
     */
    private final AggregatorOutputCollector mBlobFunctorSpillingOutputCollector;
    private final AggregatorByteReaderAssemblingTapeIterator mBlobAssemblingMemoryIterator;
    /**
     * Offset of the value inside an element's data, which begins 8 bytes after the element root
     * that holds its length.
     */
    private long mValuePosition;

    /**
     * Unique mode requested through aggregateUniqueKeys; the effective mode also counts an
     * associative functor, as isKeyUnique shows.
     */
    boolean mPrimaryKeysUniqueness;
    // assigned in setComparator() and restored in dispose()
    private Comparator mPrimaryComparator;
    /**
     * Null means no functor; put then falls through to the uniqueness check or the parent tape.
     */
    Functor mFunctor;

    /**
     * Builds the components in dependency order: the byte reader iterator before the blob iterator
     * that wraps it, the blob assembling iterator before the blob assembler that reads its field,
     * and mAssembler and the main iterator before the result iterator that takes both.
     */
    @SuppressWarnings("unchecked")
    BaseConventionalAggregator(final int theSpillingBufferSize,
                               final MemoryContext theMemoryContext,
                               final int thePartitionCount,
                               final Comparator theDefaultComparator,
                               final CollectionFactory<Aggregator> theCollectionFactory,
                               final OperationTracker theOperationTracker) {

        super(theSpillingBufferSize, theMemoryContext, thePartitionCount, theDefaultComparator, theCollectionFactory, theOperationTracker);
        // If any step throws, dispose releases whatever was built, including the parent's
        // resources, and the original error is rethrown unchanged.
        try {
            mSpilledBytesCount = new MutableLong(0);
            mMainBlobByteReaderIterator = createByteReaderIterator(theMemoryContext);
            mMemoryByteWriter = createMemoryBlockChainAccessor(mDataAreaAccessor, theMemoryContext);
            // The main assembler gets its own memory assembling iterator as the iterator it
            // depends on.
            mAssembler = createDoubleIteratorAssembler(theMemoryContext, createMemoryIterator(theMemoryContext));
            // blob components
            mBlobAssemblingMemoryIterator = createByteReaderAssemblingIterator(theMemoryContext);
            mBlobAssembler = createBlobAssembler(theMemoryContext);

            // A single disk iterator over the shared disk reader feeds both main iterators, so
            // opening or closing that reader affects both.
            final ConventionalSegmentedTapeIterator aAggregatorDiskIterator
                    = createDiskAggregatorIterator(new HashTableDiskMultiInputIterator(mMemoryBlockChainFactory, mDiskDataBlocksReader, theMemoryContext));
            mAggregatorMainBlobIterator = createMainBlobAggregatorIterator(aAggregatorDiskIterator);
            mAggregatorMainIterator = createMainAggregatorIterator(aAggregatorDiskIterator, createMemoryAggregatorIterator(theMemoryContext));
            // Has to follow the assignments of mAssembler and mAggregatorMainIterator, because
            // createPKResultIterator reads those fields.
            mPKResultAggregatorTapeIterator = createPKResultIterator();
            // Both collectors write through mDiskDataBlocksWriter and add to mSpilledBytesCount.
            mSpillingOutputCollector = createSpillingOutputCollector(theOperationTracker);
            mBlobFunctorSpillingOutputCollector = createBlobSpillingOutputCollector(theOperationTracker);
            // mPrimaryKeysUniqueness still holds its default of false here, so the tape starts in
            // the all-elements mode until aggregateUniqueKeys or setFunctor runs.
            mMemoryHashTape.setUniquenessMode(mPrimaryKeysUniqueness);
            mElementWrapper = new ElementWrapper(mMemoryByteWriter);
        } catch (final Throwable t) {
            // dispose null-checks the assemblers before using them, so it can run on a partly
            // built object.
            dispose();
            throw t;
        }
    }

    /**
     * Merges the elements streamed from the reader with the current spill file into a new file,
     * without placing them in the memory tape first.
     */
    @Override
    protected void spillBlob(final ByteReader theDataReader) {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            // The reader is rewound before both iterators are bound to it, so they read it from
            // its start.
            resetByteReader(theDataReader);
            mSpilledBytesCount.setValue(0);
            mBlobFetchingMarker.setValue(false);
            // Both blob iterators take the tape's current hash code, and the main blob iterator
            // also takes the partition hash code.
            getBlobAssemblingMemoryIterator().setByteReader(theDataReader, mMemoryHashTape.getHashCode());
            mMainBlobByteReaderIterator.setByteReader(theDataReader, mMemoryHashTape.getHashCode(), mMemoryHashTape.getPartitionHashCode());
            // Example: with mFunctor null, the plain spilling collector is chosen; any non-null
            // functor selects the blob functor collector.
            mBlobAssembler.resetTo(mAggregatorMainBlobIterator,
                                   resolveFunctor() == null ? mSpillingOutputCollector : mBlobFunctorSpillingOutputCollector);
            assembleAndSpill(mBlobAssembler);
            // update total bytes spilled in the respective memory chain
            mDataMemoryBlockChain.setTotalSpilledBytes(mSpilledBytesCount.getValue());
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * The functor check runs first, so with an associative functor the unique-keys path is skipped
     * even when unique mode is on.
     */
    @Override
    public void put(final ByteReader theReader) throws IOException {
        if (checkFunctor(theReader)) {
            return;
        }
        if (checkUniqueness(theReader)) {
            return;
        }
        // Reached only when there is no associative functor and unique mode is off, so each
        // element is stored as its own entry.
        super.put(theReader);
    }

    /**
     * Does nothing when memory holds no elements, so no empty spill file is written.
     */
    @Override
    protected void spillTapeToTheDisk() {
        if (checkMemoryElements()) {
            try {
                mOperationTracker.onStart(OperationType.SPILLING);
                logTapeSpilling();
                mSpilledBytesCount.setValue(0);
                // executeSpill calls onStart(SPILLING) again, so the tracker sees a nested
                // start/done pair inside this one.
                executeSpill(mSpillingOutputCollector);
                mDataMemoryBlockChain.setTotalSpilledBytes(mSpilledBytesCount.getValue());
            } finally {
                // Runs in finally, so the tape's hash table context is restored whether or not the
                // spill succeeds.
                mMemoryHashTape.restoreHashTableContext();
                mOperationTracker.onDone(OperationType.SPILLING);
            }
        }
    }

    /**
     * A key holds one element in unique keys mode, and with an associative functor, which folds
     * the elements of a key into the first.
     */
    @Override
    protected boolean isKeyUnique() {
        return mPrimaryKeysUniqueness || hasAssociativeFunctor();
    }

    /**
     * Stores the request and passes it to both assemblers, then recomputes the effective mode;
     * with an associative functor set, the iterators and tape stay one-per-key even when false is
     * passed.
     */
    @Override
    public void aggregateUniqueKeys(final boolean theKeyUniqueness) {
        mPrimaryKeysUniqueness = theKeyUniqueness;
        mAssembler.aggregateUniqueKeys(theKeyUniqueness);
        mBlobAssembler.aggregateUniqueKeys(theKeyUniqueness);
        applyKeyUniqueness();
    }

    /**
     * The tape and its iterators hold one element per key, or all of them.
     */
    private void applyKeyUniqueness() {
        // Computed from isKeyUnique, so calling setFunctor and aggregateUniqueKeys in either order
        // gives the same mode.
        final boolean aUnique = isKeyUnique();
        mAggregatorMainIterator.setUniquenessMode(aUnique);
        mAggregatorMainBlobIterator.setUniquenessMode(aUnique);
        mMemoryHashTape.setUniquenessMode(aUnique);
    }

    /**
     * Once the aggregator spilled, its memory is first merged into the spill file, so that each
     * key's elements are in one place; the iterator then reads that file, or the memory if the
     * aggregator never spilled.
     */
    @Override
    public ConventionalHashTableTapeIterator getTapeIterator() {
        // Example: with a spill file present and 3 elements in memory, the tape spills first; with
        // no spill file, memory stays in place and is read directly.
        if (mDataMemoryBlockChain != null && mDataMemoryBlockChain.getSpilledFile() != null && checkMemoryElements()) {
            spillTapeToTheDisk();
        }
        if (mDataMemoryBlockChain != null) {
            // Opens the disk reader whenever the data chain exists.
            openDiskReader();
        }
        final ConventionalHashTableTapeIterator aTapeIterator = resolveIterator();
        // Reset on every call, so each caller starts reading from the first element.
        aTapeIterator.reset();
        return aTapeIterator;
    }

    @Override
    public void createAggregator() {
        create();
    }

    /**
     * Clears the partitions, then deletes and forgets the spill file and resets the chain;
     * getTapeIterator then sees no spill file, so it only reopens and resets the iterator.
     */
    @Override
    public void reset() {
        mMemoryHashTape.resetPartitions();
        if (mDataMemoryBlockChain != null) {
            SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile());
            mDataMemoryBlockChain.setSpilledFile(null);
            mDataMemoryBlockChain.reset();
        }
        // reset the tape iterator associated with memory / disk data
        getTapeIterator();
    }

    /**
     * Reads the data chain without a null check, so callers need it to exist; getTapeIterator
     * checks first.
     */
    private boolean checkMemoryElements() {
        return mDataMemoryBlockChain.getMemoryElementsCount() != 0;
    }

    /**
     * Merges the memory tape with the current spill file through the main iterator, writes the
     * result to a new file through the given collector, and then frees the memory.
     */
    void executeSpill(final AggregatorOutputCollector theAggregatorOutputCollector) {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);

            // initialize iterator
            mAssembler.resetTo(mAggregatorMainIterator, theAggregatorOutputCollector);

            // Each partition's payload is reset before the assembler walks the partitions.
            for (final MemoryBlock aAddressPartition : mPartitionsArea) {
                mMemoryHashTape.resetPartitionPayLoad(aAddressPartition);
            }

            // Memory is reset only after assembly returns, so the tape's elements stay readable
            // for the whole merge.
            assembleAndSpill(mAssembler);

            // reset memory area
            mDataMemoryBlockChain.resetMemoryAfterSpill(true);

            // reset partitions, giving their overflow blocks back
            mMemoryHashTape.resetPartitions();
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * The new file is registered as the spill file only after the merge succeeds; on failure it is
     * deleted, runtime exceptions are rethrown as they are, and checked ones go through
     * Utilities.rethrow.
     */
    private void assembleAndSpill(final AggregatorAssembler theAssembler) {
        final File aNewSpilledFile = ensureFile();
        try {
            mDiskDataBlocksWriter.setOutput(aNewSpilledFile);
            assembleAndSpill(theAssembler, mDiskDataBlocksWriter);
        } catch (final Exception e) {
            if (aNewSpilledFile.exists()) {
                SpillingUtil.deleteFile(aNewSpilledFile);
            }
            Throwables.throwIfInstanceOf(e, RuntimeException.class);
            throw Utilities.rethrow(e);
        }
        mDataMemoryBlockChain.setSpilledFile(aNewSpilledFile);
    }

    /**
     * The finally block closes the writer and reader, then deletes the file the chain still names,
     * which is the previous spill file, because the outer method sets the new one only after this
     * returns.
     */
    private void assembleAndSpill(final AggregatorAssembler theAssembler,
                                  final FileWriter<?> theDiskDataBlocksWriter) {
        try {
            openDiskReader();
            theAssembler.assembleAll();
        } finally {
            AutoCloser.close(new AutoCloseable[]{theDiskDataBlocksWriter,
                    mDiskDataBlocksReader,
                    () -> SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile())});
        }
    }

    /**
     * Stores the functor and value position, gives both to the assemblers, and recomputes the
     * one-per-key mode, since an associative functor makes keys unique.
     */
    @Override
    public void setFunctor(final Functor theFunctor,
                           final long theValuePosition) {
        mFunctor = theFunctor;
        mValuePosition = theValuePosition;
        setAssemblersFunctor(theFunctor, theValuePosition);
        applyKeyUniqueness();
    }

    private long resolveValuePosition() {
        return mValuePosition;
    }

    /**
     * When ensureUnique returns true, nothing is folded; otherwise the table's payload encodes the
     * slot of the key's existing element as a negative number.
     */
    private void putUniqueAndCalculate(final ByteReader theReader) throws IOException {
        if (ensureUnique(theReader)) {
            return;
        }

        final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable
                = mMemoryHashTape.getOpenAddressingTable();
        // Example: a payload of -5 gives a cell address of 5 after negation, and that cell holds
        // the address of the existing element's root.
        final int aHashCodeCellAddress = (int)mOpenAddressingTable.payload();
        assert aHashCodeCellAddress < -1 : "must point to the existing slot in the OA";
        // Cleared to -1, the value writeDataAddressToAddressSpace treats as no pending slot, so
        // this fold does not also add a new entry.
        mOpenAddressingTable.setPayLoad(-1L);
        final long aSegmentAddress = ConventionalOpenAddressingTable.getSegmentCellAddress(-aHashCodeCellAddress);
        final long aElementRootAddress = mOpenAddressingTable.getMemoryAccessor().getLong(aSegmentAddress);
        // position to read data
        final long aElementAddress = aElementRootAddress + 8L;
        // Example: for a root at 1000 with a value position of 16, the length is read at 1000,
        // data starts at 1008, and the functor updates the value at 1024.
        mMemoryByteWriter.setPosition(aElementRootAddress);
        mElementWrapper.mLength = mMemoryByteWriter.readLong();
        // The incoming reader is rewound so the functor reads the new element from its start.
        resetByteReader(theReader);
        final long aValuePosition = resolveValuePosition();
        resolveFunctor().accept(mElementWrapper, aElementAddress + aValuePosition, theReader, aValuePosition);
    }

    /**
     * Protected hook that getTapeIterator uses to pick the iterator it returns.
     */
    protected ConventionalHashTableTapeIterator resolveIterator() {
        return mPKResultAggregatorTapeIterator;
    }

    private Functor resolveFunctor() {
        return mFunctor;
    }

    private AggregatorByteReaderAssemblingTapeIterator getBlobAssemblingMemoryIterator() {
        return mBlobAssemblingMemoryIterator;
    }

    /**
     * Also passes the comparator to the parent tape.
     */
    @Override
    public void setComparator(final Comparator theDefaultComparator) {
        mPrimaryComparator = theDefaultComparator;
        super.setComparator(theDefaultComparator);
    }

    /**
     * With an associative functor and a pending slot, left in the payload by the unique check, the
     * new element's address and hash code go straight into that slot. The partition records the
     * put, and the payload is cleared back to -1.
     */
    @Override
    protected void writeDataAddressToAddressSpace(final int theBlockIndex,
                                                  final int theOffset) throws IOException {
        final ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable =
                mMemoryHashTape.getInitiatedOpenAddressingTable();
        if (hasAssociativeFunctor() && aOpenAddressingTable.payload() != -1) {
            final long aElementAddress = Utilities.calculateAddress(theBlockIndex, theOffset, blockSizeBitPosition());
            checkBytesAvailable(16L);
            final long hashCodeCellAddress = aOpenAddressingTable.payload();
            aOpenAddressingTable.assign(hashCodeCellAddress,
                                        aElementAddress,
                                        mMemoryHashTape.getHashCode());
            handleOpenAddressingPut(mMemoryHashTape.getPartition(), aElementAddress, (int)hashCodeCellAddress);
            aOpenAddressingTable.setPayLoad(-1L);
            return;
        }
        // Used without an associative functor, or when no slot is pending.
        super.writeDataAddressToAddressSpace(theBlockIndex, theOffset);
    }

    /**
     * Reapplies the recorded comparator and the current functor settings before closing the parent
     * first and then each assembler and iterator.
     */
    @Override
    public void dispose() {
        if (mPrimaryComparator != null) {
            setComparator(mPrimaryComparator);
        }
        if (mAssembler != null && mBlobAssembler != null) {
            setAssemblersFunctor(mFunctor, mValuePosition);
        }
        AutoCloser.close(new AutoCloseable[]{
                super::dispose,
                Disposables.asCloseable(mAssembler),
                Disposables.asCloseable(mBlobAssembler),
                Disposables.asCloseable(mAggregatorMainIterator),
                Disposables.asCloseable(mMainBlobByteReaderIterator),
                Disposables.asCloseable(mAggregatorMainBlobIterator),
                Disposables.asCloseable(mPKResultAggregatorTapeIterator),
                Disposables.asCloseable(mBlobAssemblingMemoryIterator)});
    }

    /**
     * The aggregator itself is the collection the parent tape exposes.
     */
    @Override
    protected Aggregator getCollection() {
        return this;
    }

    private void setAssemblersFunctor(final Functor theFunctor, final long theValuePosition) {
        mAssembler.setFunctor(theFunctor, theValuePosition);
        mBlobAssembler.setFunctor(theFunctor, theValuePosition);
    }

    /**
     * In unique mode, builds the tape's hash context from the reader and stores the element once
     * per key, then returns true so put skips the parent path.
     */
    private boolean checkUniqueness(final ByteReader theReader) throws IOException {
        if (mPrimaryKeysUniqueness) {
            mMemoryHashTape.initContext(theReader);
            putUnique(theReader);
            return true;
        }
        return false;
    }

    /**
     * With an associative functor, builds the hash context from the reader and folds the element
     * into its key's existing one, then returns true so put stops.
     */
    private boolean checkFunctor(final ByteReader theReader) throws IOException {
        if (hasAssociativeFunctor()) {
            mMemoryHashTape.initContext(theReader);
            putUniqueAndCalculate(theReader);
            return true;
        }
        return false;
    }

    /**
     * A null or non-associative functor gives false, so its elements are stored one by one and no
     * fold happens on put.
     */
    private boolean hasAssociativeFunctor() {
        final Functor aFunctor = resolveFunctor();
        return aFunctor != null && aFunctor.isAssociative();
    }

    /**
     * Package-visible so subclasses can build it; it gets its own open addressing table and the
     * tape's shared partitions and hash context.
     */
    AggregatorMemoryTapeIterator createMemoryAggregatorIterator(final MemoryContext theMemoryContext) {
        return new AggregatorMemoryTapeIterator(
                createOpenAddressingTable(theMemoryContext),
                mPartitionsArea,
                mOverFlowPartitionsArea,
                mDataAreaAccessor,
                (ConventionalHashTableContext<MemoryBlock, MemoryBlock>) mMemoryHashTape.getHashTableContext(),
                theMemoryContext);
    }

    /**
     * Reads through the shared disk reader, which assembleAndSpill and getTapeIterator open.
     */
    private AggregatorDiskTapeIterator createDiskAggregatorIterator(final HashTableMultiInputIterator theDiskMultiInputIterator) {
        return new AggregatorDiskTapeIterator(mDiskDataBlocksReader, theDiskMultiInputIterator);
    }

    /**
     * Shares mBlobFetchingMarker with the byte reader assembling iterator.
     */
    private AggregatorByteReaderTapeIterator createByteReaderIterator(final MemoryContext theMemoryContext) {
        return new AggregatorByteReaderTapeIterator(theMemoryContext,
                                                    mBlobFetchingMarker);
    }

    /**
     * Takes the chain through a supplier, so each access uses the chain the supplier currently
     * returns.
     */
    private MemoryBlockChainByteReaderWriterImpl createMemoryBlockChainAccessor(final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                                                                final MemoryContext theMemoryContext) {
        return new MemoryBlockChainByteReaderWriterImpl(theDataMemoryBlockChainHolder, theMemoryContext);
    }

    private AggregatorResultTapeIterator createPKResultIterator() {
        return new AggregatorResultTapeIterator(mAssembler,
                                                mDiskDataBlocksReader,
                                                mAggregatorMainIterator,
                                                mDataAreaAccessor,
                                                true);
    }

    /**
     * Built on the tape's shared hash context and partitions, with the given iterator as the one
     * it depends on.
     */
    private AggregatorAssembler createDoubleIteratorAssembler(final MemoryContext theMemoryContext,
                                                              final ConventionalSegmentedTapeIterator theDependentIterator) {
        return new DoubleIteratorAggregatorAssembler((ConventionalHashTableContext<MemoryBlock, MemoryBlock>) mMemoryHashTape.getHashTableContext(),
                                                     mPartitionsArea,
                                                     theMemoryContext,
                                                     theDependentIterator,
                                                     mDataAreaAccessor);
    }

    /**
     * Reads the mBlobAssemblingMemoryIterator field, so it must be created after that field is
     * set.
     */
    private AggregatorAssembler createBlobAssembler(final MemoryContext theMemoryContext) {
        return new BlobAggregatorAssembler((ConventionalHashTableContext<MemoryBlock, MemoryBlock>) mMemoryHashTape.getHashTableContext(),
                                           mPartitionsArea,
                                           theMemoryContext,
                                           mBlobAssemblingMemoryIterator,
                                           mDataAreaAccessor);
    }

    /**
     * Shares the disk writer and byte counter with the plain spilling collector.
     */
    private BlobFunctorSpillingDiskOutputCollector createBlobSpillingOutputCollector(final OperationTracker theOperationTracker) {
        return new BlobFunctorSpillingDiskOutputCollector(mDiskDataBlocksWriter,
                                                          mSpilledBytesCount,
                                                          theOperationTracker);
    }

    private SpillingDiskOutputCollector createSpillingOutputCollector(final OperationTracker theOperationTracker) {
        return new SpillingDiskOutputCollector(mDiskDataBlocksWriter, mSpilledBytesCount, theOperationTracker);
    }

    /**
     * Wraps the shared disk iterator with the byte reader iterator.
     */
    private DefaultAggregatorTapeIterator createMainBlobAggregatorIterator(final ConventionalSegmentedTapeIterator theAggregatorDiskIterator) {
        return new DefaultAggregatorTapeIterator(theAggregatorDiskIterator, mMainBlobByteReaderIterator);
    }

    /**
     * Wraps the shared disk iterator with the given memory iterator.
     */
    private DefaultAggregatorTapeIterator createMainAggregatorIterator(final ConventionalSegmentedTapeIterator theAggregatorDiskIterator,
                                                                       final ConventionalSegmentedTapeIterator theAggregatorMemoryIterator) {
        return new DefaultAggregatorTapeIterator(theAggregatorDiskIterator, theAggregatorMemoryIterator);
    }

    /**
     * The comparator is passed as a method reference, so it is fetched from the tape each time it
     * is used, not fixed at construction.
     */
    private AggregatorByteReaderAssemblingTapeIterator createByteReaderAssemblingIterator(final MemoryContext theMemoryContext) {
        return new AggregatorByteReaderAssemblingTapeIterator(mMemoryHashTape::getDefaultComparator,
                                                              (ConventionalHashTableContext<MemoryBlock, MemoryBlock>) mMemoryHashTape.getHashTableContext(),
                                                              theMemoryContext,
                                                              mBlobFetchingMarker);
    }

    /**
     * Protected hook; each call creates a new open addressing table for the iterator.
     */
    protected ConventionalSegmentedTapeIterator createMemoryIterator(final MemoryContext theMemoryContext) {
        return new AggregatorMemoryAssemblingTapeIterator(mPartitionsArea,
                                                          mOverFlowPartitionsArea,
                                                          mMemoryHashTape.getHashComparator(),
                                                          createOpenAddressingTable(theMemoryContext),
                                                          mDataAreaAccessor,
                                                          (ConventionalHashTableContext<MemoryBlock, MemoryBlock>) mMemoryHashTape.getHashTableContext(),
                                                          theMemoryContext);
    }

    /**
     * Builds a new table on each call, using the tape's hash comparator and the context's block
     * size; it is separate from the table the tape itself uses.
     */
    private ConventionalOpenAddressingTable<MemoryBlock> createOpenAddressingTable(final MemoryContext theMemoryContext) {
        return new DefaultOpenAddressingTable(mMemoryHashTape.getHashComparator(), theMemoryContext.getBlockSize());
    }
}
