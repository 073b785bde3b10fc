/*
 * Builds a sorted array of four-long records that can spill to a file, and supplies the base class
 * with the sorter, iterators and output collector it works through. The constructor creates each
 * iterator once and wires them in order: a heap sorter; skipping iterators over the memory and
 * disk binary indexes; memory and disk input iterators; and dual iterators that pair two inputs.
 * spillLongs places one new record in a shared context, resets the heap sorter over that value
 * paired with the disk input, and lets the sorter drive the inner collector, which appends each
 * record to the tape file writer. dispose releases every sorter and iterator the constructor
 * created.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.QuadLongOutputCollector;
import com.selrobex.memory.structure.QuadLongSkippingIterator;
import com.selrobex.memory.structure.QuadLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.QuadLongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.QuadLongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.QuadLongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.QuadLongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.QuadLongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.QuadLongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.QuadLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.QuadLongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.QuadLongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.QuadLongDiskBinarySeacher;
import com.selrobex.memory.structure.search.multiple.QuadLongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.QuadLongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.QuadLongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.QuadLongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.QuadLongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;

/**
 * The type parameters bind the base class's generic spilling logic to four-long inputs,
 * collectors, sorters and tapes.
 */
public final class QuadLongSpillingSupportedSortableArrayImpl extends BaseMultipleLongSpillingSupportedSortableArray<LongMultiInputIterator, QuadLongOutputCollector, QuadLongHeapSorter, QuadLongSkippingIterator, QuadLongTapeIterator, QuadLongSortableMemoryTape> implements QuadLongSpillingSupportedSortableArray {

	/**
	 * Passed to the heap sorter and to both binary searchers, so sorting and searching compare
	 * records the same way.
	 */
	private final QuadLongSortOrder mSortOrder;

	/**
	 * Holds the record passed to spillLongs; mLongValuesInputIterator reads its four values from
	 * here.
	 */
	private final QuadLongContext mLongContext;

	private final QuadLongHeapSorter mHeapSorter;

	/**
	 * Reads through mDiskToMemoryDualIterator with the heap sorter, so it covers spilled and
	 * in-memory records together.
	 */
	private final QuadLongTapeIterator mTapeIterator;

	private final QuadLongTapeIterator mMemoryIterator;

	private final LongMultiInputIterator mDiskInputIterator;

	private final LongMultiInputIterator mMemoryInputIterator;

	private final QuadLongSkippingIterator mDiskIndexIterator;

	private final QuadLongSkippingIterator mMemoryIndexIterator;

	private final LongMultiInputIterator mLongValuesInputIterator;

	/**
	 * Pairs the disk input with the memory input; the tape iterator is built on it and
	 * getDualInputIterator returns it.
	 */
	private final LongMultiInputIterator mDiskToMemoryDualIterator;

	/**
	 * Pairs the single-record context input with the disk input; spillLongs feeds this one to the
	 * heap sorter.
	 */
	private final LongMultiInputIterator mLongValuesToSpilledDualIterator;

	public QuadLongSpillingSupportedSortableArrayImpl(final QuadLongSortableMemoryTape theMemorySortableTape,
	                                                  final DefaultFileReader theFileReader,
	                                                  final DefaultFileWriter theFileWriter,
	                                                  final int theSpillingBufferSize,
	                                                  final SortOrder theDirection,
	                                                  final QuadLongSortOrder theSortOrder,
	                                                  final OperationTracker theOperationTracker) {
		super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theDirection, theOperationTracker);

		// Assigned before createHeapSorter runs, because that factory reads mSortOrder.
		mSortOrder = theSortOrder;

		mHeapSorter = createHeapSorter();

		mLongContext = new QuadLongContextImpl();

		mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
		// Uses mDiskIndex and mTapeFileReader inherited from the base class.
		mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);

		mMemoryInputIterator = createMemoryInputIterator();
		// This one disk input instance is shared by both dual iterators built below.
		mDiskInputIterator = createDiskInputIterator(theFileReader);

		mMemoryIterator = createMemoryIterator(mMemoryInputIterator);

		mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);

		// Needs both the heap sorter and the disk-to-memory dual iterator, so it is built only
		// after them.
		mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, theFileReader);

		mLongValuesInputIterator = createLongBlobIterator();
		mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);
	}

	@Override
	public void spillLongs(final long theLongValue, final long theLongValue1, final long theLongValue2, final long theLongValue3) {
		try {
			// Matched by onDone in the outer finally, so the tracker closes the operation even
			// when sorting or file setup throws.
			mOperationTracker.onStart(OperationType.SPILLING);

			final QuadLongHeapSorter heapSorter = getHeapSorter();

			heapSorter.setChunkSize(mSortingChunkSize);

			// Resetting after setChunkSize rebinds the sorter to the context-plus-disk input and
			// the spilling collector before any values are read.
			heapSorter.resetTo(mLongValuesToSpilledDualIterator, mSpillingOutputCollector);

			// The destination file is resolved before spilling starts, so onSpillingStarted and
			// onSpillingDone receive the same file.
			final File destinationFile = SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());

			try {
				onSpillingStarted(destinationFile);

				// The four values are stored after the reset but before assembleAll, which reads
				// them through mLongValuesInputIterator.
				mLongContext.setLongValue(theLongValue);
				mLongContext.setLongValue1(theLongValue1);
				mLongContext.setLongValue2(theLongValue2);
				mLongContext.setLongValue3(theLongValue3);

				heapSorter.assembleAll();

			} finally {
				onSpillingDone(destinationFile);
			}
		} finally {
			mOperationTracker.onDone(OperationType.SPILLING);
		}
	}

	@Override
	protected QuadLongHeapSorter getHeapSorter() {
		return mHeapSorter;
	}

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
	protected QuadLongSkippingIterator getDiskIndexIterator() {
		return mDiskIndexIterator;
	}

	@Override
	protected QuadLongSkippingIterator getMemoryIndexIterator() {
		return mMemoryIndexIterator;
	}

	@Override
	protected QuadLongOutputCollector createSpillingOutputCollector(OperationTracker theOperationTracker) {
		return new QuadLongOutputCollectorImpl(theOperationTracker);
	}

	@Override
	protected QuadLongTapeIterator tapeIterator() {
		return mTapeIterator;
	}

	@Override
	protected QuadLongTapeIterator diskIndexIterator() {
		// Returns the shared instance built in the constructor; newDiskIndexIterator builds a
		// separate one instead.
		return getDiskIndexIterator();
	}

	@Override
	protected QuadLongHeapSorter createHeapSorter() {
		return new QuadLongHeapSorter(mDirection, mSortOrder);
	}

	@Override
	protected QuadLongTapeIterator createMemoryIterator(final LongMultiInputIterator theMemoryInputIterator) {
		return new QuadLongMemoryIterator(theMemoryInputIterator);
	}

	@Override
	protected QuadLongTapeIterator memoryIndexIterator() {
		return getMemoryIndexIterator();
	}

	@Override
	protected QuadLongTapeIterator newDiskIndexIterator() {
		return createDiskIndexIterator();
	}

	@Override
	protected QuadLongTapeIterator newMemoryIndexIterator() {
		return createMemoryIndexIterator();
	}

	@Override
	protected QuadLongSkippingIterator createDiskIndexIterator() {
		// Each new disk index iterator gets its own reader rather than reusing mTapeFileReader,
		// and that reader serves both its index and its iterator.
		final DefaultFileReader theFileReader = new DefaultFileReader(mSpillingBufferSize);
		return createDiskSkippingIterator(createDiskIndex(theFileReader), theFileReader);
	}

	@Override
	protected QuadLongSkippingIterator createMemoryIndexIterator() {
		// Builds a fresh memory index from a new accessor instead of reusing mMemoryIndex.
		return createMemorySkippingIterator(createMemoryIndex(createMemoryIndexAccessor()));
	}

	private LongMultiInputIterator createLongBlobIterator() {
		return new QuadLongValueIterator<>(mLongContext);
	}

	@Override
	protected QuadLongTapeIterator createTapeIterator(final QuadLongHeapSorter theHeapSorter, final LongMultiInputIterator theDiskToMemoryDualIterator, final DefaultFileReader theFileReader) {
		// Combines the dual input, the heap sorter, the tape area and the given reader.
		return new QuadLongSortableArrayTapeIterator(theDiskToMemoryDualIterator, theHeapSorter, mTapeArea, theFileReader);
	}

	@Override
	protected LongMultiInputIterator createDualInputIterator(LongMultiInputIterator theLeftInputIterator, LongMultiInputIterator theRightInputIterator) {
		return new QuadLongDualMultiInputIterator<>(theLeftInputIterator, theRightInputIterator);
	}

	@Override
	protected LongMultiInputIterator createDiskInputIterator(final DefaultFileReader theFileReader) {
		return new QuadLongDiskInputIterator(theFileReader);
	}

	@Override
	protected LongMultiInputIterator createMemoryInputIterator() {
		return new QuadLongInputIterator(mTapeArea, mMemoryContext);
	}

	/**
	 * The addressable iterator and the searcher receive the same reader, so both work on one file
	 * handle.
	 */
	private QuadLongSkippingIterator createDiskSkippingIterator(final BinaryIndex theBinaryIndex, final DefaultFileReader theFileReader) {
		return new QuadLongSkippingTapeIterator(createDiskAddressableTapeIterator(theFileReader),
			createDiskSearcher(theFileReader),
			theBinaryIndex);
	}

	/**
	 * The memory variant reads through mMemoryContext and mTapeArea instead of a file reader.
	 */
	private QuadLongSkippingIterator createMemorySkippingIterator(final BinaryIndex theBinaryIndex) {
		return new QuadLongSkippingTapeIterator(createMemoryAddressableTapeIterator(),
			createMemorySearcher(),
			theBinaryIndex);
	}

	private QuadLongSortedArrayBinarySearcher createMemorySearcher() {
		return new QuadLongBinarySearcher(mDirection, mSortOrder);
	}

	private QuadLongSortedArrayBinarySearcher createDiskSearcher(final DefaultFileReader theFileReader) {
		return new QuadLongDiskBinarySeacher(theFileReader, mTapeArea, mDirection, mSortOrder);
	}

	private QuadLongAddressableTapeIterator createDiskAddressableTapeIterator(final DefaultFileReader theFileReader) {
		return new QuadLongDiskAddressableTapeIterator(theFileReader);
	}

	private QuadLongAddressableTapeIterator createMemoryAddressableTapeIterator() {
		return new QuadLongMemoryAddressableTapeIterator(mMemoryContext, mTapeArea);
	}

	/**
	 * The sort order and the long context are not released here; every other field is. Once this
	 * returns, the instance's iterators and sorter are disposed and should not be used again.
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

	@Override
	protected QuadLongTapeIterator getMemoryIterator() {
		return mMemoryIterator;
	}

	/**
	 * Being an inner class, it writes through the enclosing array's mTapeFileWriter and mTapeArea,
	 * so it is only valid while that instance is alive.
	 */
	class QuadLongOutputCollectorImpl implements QuadLongOutputCollector {

		private final OperationTracker mOperationTracker;

		public QuadLongOutputCollectorImpl(OperationTracker theOperationTracker) {
			// The tracker is normalised through SpillingUtil.resolveTracker instead of being
			// stored as passed.
			mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
		}

		@Override
		public void collect(final long theLongValue, final long theLongValue1, final long theLongValue2, final long theLongValue3) {
			// The four longs are written in parameter order, giving a fixed 4 × 8 = 32-byte record
			// that the disk iterators read back.
			mTapeFileWriter.writeLong(theLongValue);
			mTapeFileWriter.writeLong(theLongValue1);
			mTapeFileWriter.writeLong(theLongValue2);
			mTapeFileWriter.writeLong(theLongValue3);

			// Counts the same 32 bytes per record, so one spilled record raises the tape area
			// total by 32.
			mTapeArea.get().incrementTotalSpilledBytes(4 * Long.BYTES);

			// Reports the same 32 bytes to the tracker, keeping the tracker and the tape area
			// totals in step.
			mOperationTracker.onSpilling(4 * Long.BYTES);
		}
	}
}
