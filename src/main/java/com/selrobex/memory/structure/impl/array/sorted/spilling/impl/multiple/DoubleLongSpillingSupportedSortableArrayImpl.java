/*
 * Holds a spill-capable sortable array whose records are pairs of longs. It wires disk, memory and
 * combined iterators over the tape area and file reader inherited from the base class. The
 * constructor builds one long-lived sorter and set of iterators, which the getters hand out and
 * dispose releases. The new* and create*IndexIterator methods build fresh objects with their own
 * file reader instead. A spill feeds the heap sorter a pair held in a shared context, combined
 * with the disk input, and writes each pair it emits through the inner collector, which counts 16
 * bytes per pair.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.structure.DoubleLongOutputCollector;
import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.DoubleLongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.DoubleLongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.DoubleLongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.DoubleLongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.DoubleLongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.DoubleLongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.DoubleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.DoubleLongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.DoubleLongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.DoubleLongDiskBinarySearcher;
import com.selrobex.memory.structure.search.multiple.DoubleLongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.DoubleLongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.DoubleLongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.DoubleLongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.DoubleLongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;

public final class DoubleLongSpillingSupportedSortableArrayImpl
        extends
        BaseMultipleLongSpillingSupportedSortableArray<LongMultiInputIterator, DoubleLongOutputCollector, DoubleLongHeapSorter, DoubleLongSkippingIterator, DoubleLongTapeIterator, DoubleLongSortableMemoryTape>
        implements DoubleLongSpillingSupportedSortableArray {

  /**
   * Passed together with mDirection to each heap sorter and binary searcher this class creates, so
   * sorting and searching use the same ordering.
   */
  private final DoubleLongSortOrder mSortOrder;

  /**
   * Holds the pair being spilled; spillLongs writes it and mLongValuesInputIterator is built over
   * this same object.
   */
  private final DoubleLongContext mLongContext;
  private final DoubleLongHeapSorter mHeapSorter;
  private final DoubleLongTapeIterator mTapeIterator;
  private final DoubleLongTapeIterator mMemoryIterator;
  /**
   * One instance is shared by both dual iterators, so they read through the same disk input
   * object.
   */
  private final LongMultiInputIterator mDiskInputIterator;
  private final LongMultiInputIterator mMemoryInputIterator;
  private final DoubleLongSkippingIterator mDiskIndexIterator;
  private final DoubleLongSkippingIterator mMemoryIndexIterator;

  /**
   * Built by createLongBlobIterator over mLongContext, so it depends on the context existing
   * first.
   */
  private final LongMultiInputIterator mLongValuesInputIterator;
  private final LongMultiInputIterator mDiskToMemoryDualIterator;
  /**
   * Pairs the context-value iterator with the disk input; spillLongs uses it as the heap sorter's
   * source.
   */
  private final LongMultiInputIterator mLongValuesToSpilledDualIterator;

  // Writes each pair of longs to the spilling file and records the spilled bytes
  class DoubleLongOutputCollectorImpl implements DoubleLongOutputCollector {
    /**
     * Receives the byte count of every pair written, alongside the tape area's own total.
     */
    private final OperationTracker mOperationTracker;

    public DoubleLongOutputCollectorImpl(OperationTracker theOperationTracker) {
      // The tracker goes through SpillingUtil.resolveTracker rather than being stored as passed.
      mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collect(long theLongValue1, long theLongValue2) {
      mTapeFileWriter.writeLong(theLongValue1);
      mTapeFileWriter.writeLong(theLongValue2);
      // 16 is two longs of 8 bytes each, so spilling 3 pairs adds 48 bytes here and reports 48 to
      // the tracker.
      mTapeArea.get().incrementTotalSpilledBytes(16);
      this.mOperationTracker.onSpilling(16);
    }
  }

  public DoubleLongSpillingSupportedSortableArrayImpl(DoubleLongSortableMemoryTape theMemorySortableTape, DefaultFileReader theFileReader,
                                                      DefaultFileWriter theFileWriter, int theSpillingBufferSize,
                                                      SortOrder theDirection, DoubleLongSortOrder theSortOrder, OperationTracker theOperationTracker) {
    // The constructor uses mMemoryIndex, mDiskIndex, mTapeFileReader and mTapeArea from the base
    // class after this call, so the base constructor must have set them.
    super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theDirection, theOperationTracker);
    mSortOrder = theSortOrder;
    // The constructor creates the heap sorter first, so mHeapSorter and getHeapSorter are set
    // before any iterator is wired.
    mHeapSorter = createHeapSorter();
    mLongContext = new DoubleLongContextImpl();
    mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
    // The shared disk skipping iterator reads through the inherited mTapeFileReader, while the
    // disk input iterator below uses the reader passed in.
    mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);
    mMemoryInputIterator = createMemoryInputIterator();
    mDiskInputIterator = createDiskInputIterator(theFileReader);
    mMemoryIterator = new DoubleLongMemoryIterator(mMemoryInputIterator);
    // Both of its inputs must already exist, so this follows the disk and memory input iterators.
    mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
    // The shared tape iterator sorts the combined disk and memory input with mHeapSorter.
    mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, theFileReader);
    mLongValuesInputIterator = createLongBlobIterator();
    // Last step: it needs both the context-value iterator and the shared disk input iterator.
    mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);
  }

  @Override
  public void spillLongs(long theLongValue, long theLongValue2) {
    // The outer finally reports the end of SPILLING to the tracker even when setup or assembly
    // throws.
    try {
      // Mark started operation
      this.mOperationTracker.onStart(OperationType.SPILLING);

      DoubleLongHeapSorter aHeapSorter = getHeapSorter();
      // The chunk size is set again on every call, so a change to mSortingChunkSize takes effect
      // on the next spill.
      aHeapSorter.setChunkSize(this.mSortingChunkSize);

      // The sorter reads from the context values combined with the disk input and writes to the
      // spilling collector, which appends 16 bytes per pair.
      aHeapSorter.resetTo(this.mLongValuesToSpilledDualIterator, mSpillingOutputCollector);

      // Check spilling directory
      File aDestinationFile = SpillingUtil.ensureFile(this.mMemoryContext.getSpillingDirectory());

      try {
        // Once the destination file is resolved, onSpillingDone runs in the inner finally, even if
        // assembly fails.
        onSpillingStarted(aDestinationFile);

        // The pair goes into the context after resetTo and before assembleAll, while the sorter's
        // source iterator still holds that same context object.
        mLongContext.setLongValue(theLongValue);
        mLongContext.setLongValue1(theLongValue2);

        // Runs the sort and output in one pass; each emitted pair reaches
        // DoubleLongOutputCollectorImpl.collect.
        aHeapSorter.assembleAll();
      } finally {
        onSpillingDone(aDestinationFile);
      }
    } finally {
      this.mOperationTracker.onDone(OperationType.SPILLING);
    }
  }

  @Override
  protected DoubleLongHeapSorter getHeapSorter() {
    return mHeapSorter;
  }

  /**
   * Returns the shared disk-plus-memory input that the constructor gave to mTapeIterator.
   */
  @Override
  protected LongMultiInputIterator getDualInputIterator() {
    return mDiskToMemoryDualIterator;
  }

  @Override
  protected LongMultiInputIterator getDiskInputIterator() {
    return mDiskInputIterator;
  }

  @Override
  protected LongMultiInputIterator getMemoryInputIterator() {
    return mMemoryInputIterator;
  }

  @Override
  protected DoubleLongSkippingIterator getDiskIndexIterator() {
    return mDiskIndexIterator;
  }

  @Override
  protected DoubleLongSkippingIterator getMemoryIndexIterator() {
    return mMemoryIndexIterator;
  }

  @Override
  protected DoubleLongTapeIterator tapeIterator() {
    return mTapeIterator;
  }

  /**
   * The shared skipping iterator is returned directly; DoubleLongSkippingIterator is usable where
   * DoubleLongTapeIterator is required.
   */
  @Override
  protected DoubleLongTapeIterator diskIndexIterator() {
    return getDiskIndexIterator();
  }

  @Override
  protected DoubleLongTapeIterator newTapeIterator() {
    // A new reader, sorter and pair of input iterators are built here, so the result holds no
    // cursor in common with mTapeIterator beyond mTapeArea.
    DefaultFileReader theFileReader = new DefaultFileReader(this.mSpillingBufferSize);
    DoubleLongHeapSorter aHeapSorter = new DoubleLongHeapSorter(mDirection, mSortOrder);
    LongMultiInputIterator aDiskInputIterator = createDiskInputIterator(theFileReader);
    // The memory side is also fresh, unlike the constructor's dual iterator, which reuses
    // mMemoryInputIterator.
    LongMultiInputIterator aSourceDualIterator = createDualInputIterator(aDiskInputIterator, createMemoryInputIterator());
    return createTapeIterator(aHeapSorter, aSourceDualIterator, theFileReader);
  }

  @Override
  protected DoubleLongHeapSorter createHeapSorter() {
    return new DoubleLongHeapSorter(mDirection, mSortOrder);
  }

  @Override
  protected DoubleLongTapeIterator memoryIndexIterator() {
    return getMemoryIndexIterator();
  }

  @Override
  protected DoubleLongTapeIterator newDiskIndexIterator() {
    return createDiskIndexIterator();
  }

  @Override
  protected DoubleLongTapeIterator newMemoryIndexIterator() {
    return createMemoryIndexIterator();
  }

  @Override
  protected DoubleLongSkippingIterator createDiskIndexIterator() {
    // The fresh reader backs the disk index, the addressable iterator and the searcher together,
    // so all three read through one file cursor.
    DefaultFileReader theFileReader = new DefaultFileReader(this.mSpillingBufferSize);
    BinaryIndex aDiskBinaryIndex = createDiskIndex(theFileReader);
    return createDiskSkippingIterator(aDiskBinaryIndex, theFileReader);
  }

  @Override
  protected DoubleLongSkippingIterator createMemoryIndexIterator() {
    // The memory index is rebuilt from a new accessor on each call instead of reusing
    // mMemoryIndex.
    BinaryIndex aMemoryIndex = createMemoryIndex(createMemoryIndexAccessor());
    return createMemorySkippingIterator(aMemoryIndex);
  }

  @Override
  protected DoubleLongOutputCollector createSpillingOutputCollector(OperationTracker theOperationTracker) {
    return new DoubleLongOutputCollectorImpl(theOperationTracker);
  }

  /**
   * Pair values come from mLongContext, which spillLongs fills before each assembly.
   */
  private LongMultiInputIterator createLongBlobIterator() {
    return new DoubleLongValueIterator<>(mLongContext);
  }

  @Override
  protected DoubleLongTapeIterator createTapeIterator(DoubleLongHeapSorter theHeapSorter, LongMultiInputIterator theDiskToMemoryDualIterator,
                                                      DefaultFileReader theFileReader) {
    // Every tape iterator here shares mTapeArea; only the sorter, source and reader differ between
    // instances.
    return new DoubleLongSortableArrayTapeIterator(theDiskToMemoryDualIterator, theHeapSorter, this.mTapeArea, theFileReader);
  }

  @Override
  protected DoubleLongTapeIterator createMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
    return new DoubleLongMemoryIterator(theMemoryInputIterator);
  }

  /**
   * Order matters to callers: the constructor passes the disk input as the left side for the tape
   * iterator and as the right side for the spill source.
   */
  @Override
  protected LongMultiInputIterator createDualInputIterator(LongMultiInputIterator theLeftInputIterator, LongMultiInputIterator theRightInputIterator) {
    return new DoubleLongDualMultiInputIterator<>(theLeftInputIterator, theRightInputIterator);
  }

  @Override
  protected LongMultiInputIterator createDiskInputIterator(DefaultFileReader theFileReader) {
    return new DoubleLongDiskInputIterator(theFileReader);
  }

  @Override
  protected LongMultiInputIterator createMemoryInputIterator() {
    return new DoubleLongInputIterator(this.mTapeArea, this.mMemoryContext);
  }

  private DoubleLongSkippingIterator createDiskSkippingIterator(BinaryIndex theBinaryIndex, DefaultFileReader theFileReader) {
    // A skipping iterator combines an addressable iterator, a binary searcher and a binary index;
    // on disk, the iterator and the searcher share one reader.
    return new DoubleLongSkippingTapeIterator(createDiskAddressableTapeIterator(theFileReader), createDiskSearcher(theFileReader), theBinaryIndex);
  }

  private DoubleLongSkippingIterator createMemorySkippingIterator(BinaryIndex theBinaryIndex) {
    return new DoubleLongSkippingTapeIterator(createMemoryAddressableTapeIterator(), createMemorySearcher(), theBinaryIndex);
  }

  private DoubleLongSortedArrayBinarySearcher createMemorySearcher() {
    return new DoubleLongBinarySearcher(mDirection, mSortOrder);
  }

  private DoubleLongSortedArrayBinarySearcher createDiskSearcher(DefaultFileReader theFileReader) {
    // Unlike the memory searcher, the disk searcher also needs the reader and mTapeArea.
    return new DoubleLongDiskBinarySearcher(theFileReader, this.mTapeArea, mDirection, mSortOrder);
  }

  private DoubleLongAddressableTapeIterator createDiskAddressableTapeIterator(DefaultFileReader theFileReader) {
    return new DoubleLongDiskAddressableTapeIterator(theFileReader);
  }

  private DoubleLongAddressableTapeIterator createMemoryAddressableTapeIterator() {
    return new DoubleLongMemoryAddressableTapeIterator(this.mMemoryContext, this.mTapeArea);
  }

  /**
   * Disposes the ten sorter and iterator fields built in the constructor; objects returned by the
   * new* and create*IndexIterator methods are not disposed here.
   */
  @Override
  public void dispose() {
    mHeapSorter.dispose();
    mTapeIterator.dispose();
    mMemoryIterator.dispose();
    mDiskIndexIterator.dispose();
    mMemoryIndexIterator.dispose();
    mDiskInputIterator.dispose();
    mMemoryInputIterator.dispose();
    mLongValuesInputIterator.dispose();
    mDiskToMemoryDualIterator.dispose();
    mLongValuesToSpilledDualIterator.dispose();
  }

  /**
   * Returns the DoubleLongMemoryIterator that the constructor wrapped around mMemoryInputIterator.
   */
  @Override
  protected DoubleLongTapeIterator getMemoryIterator() {
    return mMemoryIterator;
  }
}
