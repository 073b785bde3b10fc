/*
 * Conventional-layout spilling hash table built on the generic spilling base. Entries are kept in
 * memory partitions handled through a shared open-addressing table, and the data memory block
 * chain is spilled to its own data file next to the index file. A spill merges existing disk input
 * either with the in-memory table or with a single blob supplied through a ByteReader, and writes
 * both files through one output collector. keys(), start() and stop() restore the memory tables
 * before changing state, and iteration assembles results from a disk aggregator and a memory
 * aggregator. Subclasses choose key uniqueness and the memory aggregator.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorDiskTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorMemoryAssemblingTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorResultTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.DefaultAggregatorTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.assembler.DoubleIteratorHashTableAssembler;
import com.selrobex.memory.structure.impl.hashtable.collector.HashTableSpillingOutputCollector;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.iterator.DiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.ConventionalHashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.DualHashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableByteReaderInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableDiskInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.source.HashTableSlotByteReader;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashCollection;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.sort.sorters.heap.HashTableHeapSorter;
import com.selrobex.memory.structure.sort.sorters.quick.HashTableSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Base implementation of Conventional spilling supported hash table.
 */
abstract class BaseConventionalSpillingSupportedHashTable
    extends BaseSpillingSupportedHashTable<ConventionalHashTableMultiInputIterator, HashTableSorter, AggregatorOutputCollector,
        HashTableHeapSorter, ConventionalOpenAddressingTable<MemoryBlock>, ConventionalHashTableContext, ConventionalMemoryHashTape>
    implements ConventionalSpillingSupportedHashCollection {

  /**
   * Reader of the data blocks
   */
  protected final FileReader mDiskDataBlocksReader;

  /**
   * Writer to the data blocks
   */
  protected final FileWriter mDiskDataBlocksWriter;

  /**
   * Memory HashTable Context
   */
  protected final ConventionalHashTableContext mHashTableContext;

  /**
   * HashComparator for comparison values in memory
   */
  protected final HashComparator mMemoryHashComparator;

  /**
   * DataBlocks supplier
   */
  protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;

  /**
   * Disk/Memory iterator
   */
  protected final ConventionalHashTableMultiInputIterator mDualMultiInputIterator;

  /**
   * The single iterator returned by every keys() call; it is reset and reused rather than
   * recreated.
   */
  protected final TapeIterator mKeysIterator;

  protected final AggregatorAssembler mAssembler;

  /**
   * Merges disk input with the one blob held in mBlobReaderObjectSupplier, and is used only by
   * spillBlob.
   */
  protected final ConventionalHashTableMultiInputIterator mDualBlobMultiInputIterator;

  /**
   * Holds the single slot that describes a blob while it is spilled; it is filled by spillBlob.
   */
  protected final HashTableSlotByteReader mHashTableSlotByteReader;

  /**
   * Carries the ByteReader of the blob being spilled to the byte-reader input iterator, and is set
   * just before sortAndSpill runs.
   */
  protected final ObjectSupplier<ByteReader> mBlobReaderObjectSupplier = new ObjectSupplier<>();

  /**
   * MainIterator
   */
  protected final ConventionalSegmentedTapeIterator mAggregatorMainIterator;
  /**
   * Output collector used while spilling
   */
  protected final AggregatorOutputCollector mOutputCollector;

  public BaseConventionalSpillingSupportedHashTable(final int theSpillingBufferSize, final FileWriter theDiskDataBlocksWriter, final FileReader theDiskDataBlocksReader,
                                                    final FileWriter theAddressingSpaceDefaultFileWriter, final FileReader theAddressingSpaceDefaultFileReader,
                                                    final ConventionalMemoryHashTape theMemoryHashTable, final MemoryContext theMemoryContext,
                                                    final MemoryBlockChainFactory theMemoryBlockChainFactory, OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theAddressingSpaceDefaultFileWriter, theAddressingSpaceDefaultFileReader, theMemoryHashTable, theMemoryContext, theMemoryBlockChainFactory, theOperationTracker);

    Preconditions.checkNotNull(theMemoryHashTable.getDefaultComparator());

    try {
      mDiskDataBlocksWriter = theDiskDataBlocksWriter;
      mDiskDataBlocksReader = theDiskDataBlocksReader;
      mMemoryHashComparator = theMemoryHashTable.getHashComparator();
      mHashTableContext = theMemoryHashTable.getHashTableContext();
      mDataMemoryBlockChainHolder = theMemoryHashTable.getDataMemoryBlockChainSupplier();

      // The 24 matches the per-element size used in calculateSpilledPartitionBytes and the long +
      // int + int + long record that loadIndex reads.
      mHashTableSlotByteReader = new HashTableSlotByteReader(theMemoryContext.isUseBigEndian(), 24);

      // The collector shares the base class's spilled-byte and per-partition element counters, so
      // totals it records are seen by the base and by sortAndSpill.
      mOutputCollector = new HashTableSpillingOutputCollector(theAddressingSpaceDefaultFileWriter, theDiskDataBlocksWriter, mSpilledBytesCount, mPartitionSpilledElementsCount, theOperationTracker);
      ConventionalSegmentedTapeIterator aAggregatorDiskIterator = createDiskAggregatorIterator(new HashTableDiskMultiInputIterator(theMemoryBlockChainFactory,
                                                                                                                                   theDiskDataBlocksReader, theMemoryContext));

      mAggregatorMainIterator = createMainAggregatorIterator(aAggregatorDiskIterator, createMemoryAggregatorIterator(theMemoryContext));
      ConventionalSegmentedTapeIterator aKeysMemoryIterator = createKeysMemoryIterator(theMemoryContext);
      // Uniqueness mode is switched on before the iterator is handed to the assembler that depends
      // on it.
      aKeysMemoryIterator.setUniquenessMode(true);
      mAssembler = createDoubleIteratorAssembler(theMemoryContext, aKeysMemoryIterator);

      mDualMultiInputIterator = createMemoryDiskIterator();

      mDualBlobMultiInputIterator = createBlobIterator();

      // This must come last, because createKeysIterator reads mAssembler and
      // mAggregatorMainIterator, which are only set above.
      mKeysIterator = createKeysIterator();
    }
    catch (Throwable t) {
      // A partly built instance releases whatever was already created before the failure
      // propagates.
      dispose();
      throw t;
    }
  }

  @Override
  protected void sortAndSpill(final ConventionalHashTableMultiInputIterator theDualMultiInputIterator) {
    // Opens the index reader over the previous spill and a writer to a new index file.
    openIndexReader();
    final File aIndexFile = openIndexWriter();

    mOutputCollector.reset();
    // The reader covers the data chain's previous spill, and the writer targets a fresh file in
    // mBaseDir, so old and new data coexist until the merge ends.
    SpillingUtil.openDiskReader(mDiskDataBlocksReader, mDataMemoryBlockChainHolder.get());
    final File aDataFile = SpillingUtil.openDiskWriter(mDiskDataBlocksWriter, mBaseDir);

    try {
      doSortAndSpill(theDualMultiInputIterator);
    }
    finally {
      // Order matters here: the old spilled file is deleted while the chain still refers to it,
      // the chain is then pointed at the new file, and only then is the base told the new index
      // file is ready.
      AutoCloser.close(mDiskDataBlocksReader, mDiskDataBlocksWriter, () -> SpillingUtil.deleteFile(mDataMemoryBlockChainHolder.get().getSpilledFile()), () -> mDataMemoryBlockChainHolder.get().setSpilledFile(aDataFile), () -> super.onSpillingDone(aIndexFile));
      mDataMemoryBlockChainHolder.get().resetMemoryAfterSpill(true);
      mDataMemoryBlockChainHolder.get().setTotalSpilledBytes(mSpilledBytesCount.getValue());
    }
  }

  @Override
  protected long calculateSpilledPartitionBytes(final long thePartitionSpilledElementsCount) {
    // Each spilled element takes 24 bytes; for example, 10 elements account for 240 bytes.
    return thePartitionSpilledElementsCount * 24L;
  }

  @Override
  public void spillBlob(final ByteReader theReader, final int theCachedHashCode, final int thePartitionCachedHashCode) throws IOException {
    try {
      mOperationTracker.onStart(OperationType.SPILLING);

      // Describes the blob as one slot with a dummy index and the caller's hash codes, so it is
      // merged in like a single table entry.
      mHashTableSlotByteReader.setSlot(Utilities.DUMMY_INDEX, theCachedHashCode, thePartitionCachedHashCode, 1);
      mBlobReaderObjectSupplier.set(theReader);

      sortAndSpill(mDualBlobMultiInputIterator);
    }
    finally {
      // The SPILLING operation is marked done even when the spill throws.
      mOperationTracker.onDone(OperationType.SPILLING);
    }
  }

  @Override
  protected void tryAcquireFromDataBlocks(final long theRequiredBlocksCount) {

    // Chains of three blocks or fewer are left untouched.
    if (mDataMemoryBlockChainHolder.get().size() <= 3) {
      return;
    }

    // Takes at most a quarter of the chain, rounded down, and never more than requested; for
    // example, 10 blocks and a request of 5 give min(2, 5) = 2.
    long aAvailBlocksCount = Math.min((long) (mDataMemoryBlockChainHolder.get().size() * 0.25), theRequiredBlocksCount);

    for (int i = 0; i < aAvailBlocksCount; i++) {
      // Blocks always come from the front of the chain and are handed to the memory index.
      mMemoryIndex.add(mDataMemoryBlockChainHolder.get().remove(0));
    }

    mDataMemoryBlockChainHolder.get().resetMemoryAfterSpill(false);
  }

  private TapeIterator createKeysIterator() {
    return new AggregatorResultTapeIterator(mAssembler, mDiskDataBlocksReader, mAggregatorMainIterator, mDataMemoryBlockChainHolder);
  }

  protected DiskTapeIterator createDiskIterator(final MemoryContext theMemoryContext) {
    return new DiskTapeIterator(mDiskDataBlocksReader, mAddressingSpaceDefaultFileReader, mPartitionsArea, mMemoryIndex,
                                mDataMemoryBlockChainHolder, mHashTableContext, theMemoryContext, mMemoryBlockChainFactory, mMemoryHashTape.getDefaultComparator());
  }

  private ConventionalHashTableMultiInputIterator createDiskInputIterator() {
    return new HashTableDiskInputIterator(mMemoryContext, mPartitionsArea, mMemoryBlockChainFactory, mPartitionSupplier, mAddressingSpaceDefaultFileReader, mDiskDataBlocksReader);
  }

  @Override
  public TapeIterator<?> keys() {
    // Tables are restored before the state moves to iterating, and reset restarts any earlier pass
    // because the same iterator instance is returned.
    restoreMemoryTables();
    setIterating();
    mKeysIterator.reset();
    return mKeysIterator;
  }

  @Override
  public void start() {
    restoreMemoryTables();
    setOpened();
  }

  @Override
  public void stop() {
    restoreMemoryTables();
    setActive();
  }

  @Override
  public void restoreMemoryTables() {
    // Restoration happens only while in the iterating state; in any other state the tables are
    // left as they are.
    if (isIterating()) {
      restoreArea(mPartitionsArea);
      restoreArea(mOverFlowPartitionsArea);
    }
  }

  private void restoreArea(final DataArea theDataArea) {
    for (MemoryBlock aAddressPartition : theDataArea) {
      mMemoryHashTape.resetPartitionPayLoad(aAddressPartition);
      // The shared table must be pointed at this partition before restoreTable, since it works
      // only through its memory accessor.
      mOpenAddressingTable.setMemoryAccessor(aAddressPartition);
      mOpenAddressingTable.restoreTable();
    }
  }

  @Override
  protected void loadIndex(final MemoryIndex theMemoryIndex, final long theRequiredSegmentCount) {
    long aSlotNumber = 0;
    // Each pass consumes one 24-byte index record: it skips the leading long, copies the two ints
    // into the memory index, and skips the trailing long.
    while (aSlotNumber < theRequiredSegmentCount) {
      try {
        mAddressingSpaceDefaultFileReader.readLong();
        mMemoryIndex.writeInt(mAddressingSpaceDefaultFileReader.readInt());
        mMemoryIndex.writeInt(mAddressingSpaceDefaultFileReader.readInt());
        mAddressingSpaceDefaultFileReader.readLong();
        ++aSlotNumber;
      }
      catch (IOException theE) {
        throw Utilities.rethrow(theE);
      }
    }
  }

  @Override
  public ConventionalHashTableMultiInputIterator createMemoryDiskIterator() {
    // Each call builds a new disk input iterator, so the memory and blob pairs never share disk
    // input state.
    return new DualHashTableMultiInputIterator(createDiskInputIterator(), createMemoryInputIterator());
  }

  @Override
  public ConventionalHashTableMultiInputIterator createBlobIterator() {
    return new DualHashTableMultiInputIterator(createDiskInputIterator(), createByteReaderInputIterator());
  }

  protected AggregatorAssembler createDoubleIteratorAssembler(final MemoryContext theMemoryContext, final ConventionalSegmentedTapeIterator theDependentIterator) {
    return new DoubleIteratorHashTableAssembler(mHashTableContext, mPartitionsArea, theMemoryContext, theDependentIterator, mDataMemoryBlockChainHolder, isKeyUnique());
  }

  protected abstract boolean isKeyUnique();

  protected DefaultAggregatorTapeIterator createMainAggregatorIterator(final ConventionalSegmentedTapeIterator theAggregatorDiskIterator,
                                                                       final ConventionalSegmentedTapeIterator theAggregatorMemoryIterator) {
    return new DefaultAggregatorTapeIterator(theAggregatorDiskIterator, theAggregatorMemoryIterator);
  }

  protected ConventionalHashTableMultiInputIterator createByteReaderInputIterator() {
    return new HashTableByteReaderInputIterator(mMemoryContext, mHashTableContext, mBlobReaderObjectSupplier, mHashTableSlotByteReader);
  }

  protected ConventionalSegmentedTapeIterator createKeysMemoryIterator(final MemoryContext theMemoryContext) {
    return new AggregatorMemoryAssemblingTapeIterator(mPartitionsArea, mOverFlowPartitionsArea, mMemoryHashComparator,
                                              mOpenAddressingTable, mDataMemoryBlockChainHolder, mHashTableContext, theMemoryContext);
  }

  protected abstract ConventionalSegmentedTapeIterator createMemoryAggregatorIterator(MemoryContext theMemoryContext);

  @Override
  protected HashTableHeapSorter createHeapSorter(final MemoryContext theMemoryContext) {
    return new HashTableHeapSorter(theMemoryContext, mMemoryHashTape.getDefaultComparator(), true);
  }

  protected ConventionalSegmentedTapeIterator createDiskAggregatorIterator(final HashTableMultiInputIterator theDiskMultiInputIterator) {
    return new AggregatorDiskTapeIterator(mDiskDataBlocksReader, theDiskMultiInputIterator);
  }

  @Override
  protected boolean hasMemoryElements() {
    // Memory elements are counted on the data block chain, not on the partitions.
    return mDataMemoryBlockChainHolder.get().getMemoryElementsCount() > 0;
  }

  @Override
  protected ConventionalHashTableMultiInputIterator getDualMultiInputIterator() {
    return mDualMultiInputIterator;
  }

  @Override
  protected ConventionalHashTableMultiInputIterator getBlobMultiInputIterator() {
    return mDualBlobMultiInputIterator;
  }

  @Override
  protected AggregatorOutputCollector getOutputCollector() {
    return mOutputCollector;
  }

  @Override
  public void reset() {
    super.reset();
    // The data file reader and writer are closed before state and partitions are cleared.
    AutoCloser.close(mDiskDataBlocksReader, mDiskDataBlocksWriter);
    setActive();

    mPartitionsArea.reset();
    restoreMemoryTables();
    mHashTableContext.reset();

    closeIterator(mKeysIterator);
    closeIterator(mAggregatorMainIterator);

    // The supplier may yield null, and then there is no chain to reset or spilled file to delete.
    if (mDataMemoryBlockChainHolder.get() != null) {
      mDataMemoryBlockChainHolder.get().reset();
      // The spilled file is deleted while the chain still refers to it, and the reference is
      // cleared afterwards.
      SpillingUtil.deleteFile(mDataMemoryBlockChainHolder.get().getSpilledFile());
      mDataMemoryBlockChainHolder.get().setSpilledFile(null);
    }
  }

  private void closeIterator(TapeIterator<?> theIterator) {
    AutoCloser.close(theIterator);
  }

  @Override
  public void dispose() {
    // Base resources are released together with the assembler and the two iterators created in the
    // constructor.
    AutoCloser.close(super::dispose, Disposables.asCloseable(mAssembler), Disposables.asCloseable(mKeysIterator), Disposables.asCloseable(mAggregatorMainIterator));
  }
}
