package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.HashTableContext;
import com.selrobex.memory.structure.impl.hashtable.spilling.SpillingSupportedHashTable;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.MemoryHashTape;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.structure.sort.sorters.quick.BasePower2SlotSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;

import org.apache.commons.lang3.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This is the base class for the (stand alone) spilling supported hash table collections
 * like {@code HashTable} and {@code Aggregator}. There is a similar class ( {@link BaseConventionalSpillingSupportedHashTable})
 * which supports "conventional" collection like {@code ConventionalHashTable}/{@code UniqueConventionalHashTable}</p>
 *
 * @param <I> Concrete {@code MultiInputIterator} implementation for iterating over spilled partitions.</p>
 * @param <S> Quick sorter {@code BasePower2SlotSorter<MemoryBlock>} for sorting spillable blocks before store them onto the disk</p>
 * @param <O> The output collector i.e {@code OutputCollector}</p>
 * @param <H> Heap {@code Sorter} where sorted spilled blocks are spreaded into partitions based on their partitions identifiers.
 * Block itself may or may not be sorted depending on {@code MemoryTape}'s key uniqueness</p>
 * @param <OT> The hash table (a.k.a Open Addressing) to split into blocks and spill them onto the disk</p>
 * @param <HC> The context related to current spilling data store.</p>
 * @param <M> Concrete instance of {@code MemoryHashTape}  i.e {@code ConventionalMemoryHashTape}</p>
 */
abstract class BaseSpillingSupportedHashTable<I extends MultiInputIterator,
																						 S extends BasePower2SlotSorter<MemoryBlock>,
																						 O extends OutputCollector,
																						 H extends Sorter<I, O>,
																						 OT extends OpenAddressingTable<MemoryBlock>,
																						 HC extends HashTableContext,
																						 M extends MemoryHashTape<OT, HC>>
		implements SpillingSupportedHashTable {

	/**
	 * This enum represents the possible spilling state of this class.
	 */
	private enum STATUS { ACTIVE, DISPOSED, OPENED, ITERATING }

	/**
	 * This runs from a field initializer, before any subclass constructor body, so
	 * getCollectionClass overrides must not read subclass fields.
	 */
	private final Logger mLogger = LoggerFactory.getLogger(getCollectionClass());

	/**
	 * The overall size of spilled elements in Bytes
	 */
	protected final MutableLong mSpilledBytesCount = new MutableLong(0);

	/**
	 * This is already spilled elements count per partition
	 */
	protected final MutableLong mPartitionSpilledElementsCount = new MutableLong(0);

	/**
	 * Base directory used as a spiller - usually it's a tmp directory
	 */
	protected final File mBaseDir;

	/**
	 * This is a heap sorter which would sort and spill all memory chain links into partitions
	 * associated with memory blocks.
	 */
	protected final H mHeapSorter;

	/**
	 * The memory hash tape holding the in-memory partitions.
	 */
	protected final M mMemoryHashTape;

	/**
	 * It is the heap sorter's chunk size for spilling purposes.
	 */
	protected final int mSortingChunkSize;

	/**
	 * The temporary {@code ObjectSupplier} holding the partition which is currently being spilled.
	 */
	protected final ObjectSupplier<MemoryBlock> mPartitionSupplier = new ObjectSupplier<>();

	/**
	 * The open addressing table used for storing elements in main memory.
	 */
	protected final OT mOpenAddressingTable;

	/**
	 * Indicator of spilling. Once memory table would be spilled it will stay like that until this table is reset.
	 */
	protected boolean mSpilled = false;

	/**
	 * The in-memory index loaded from the spilled layout file.
	 */
	protected final MemoryIndex mMemoryIndex;

	/**
	 * The tracker instance performing specialised operations on this tape
	 */
	protected final OperationTracker mOperationTracker;

	/**
	 * The memory area where in-memory built partitions are organized.
	 */
	protected final PartitionsArea mPartitionsArea;

	/**
	 * This is the {@code MemoryContext} instance provides raw access to low level chunks (i.e memory pages)
	 **/
	protected final MemoryContext mMemoryContext;

	/**
	 * The memory area where overflow partitions are organized.
	 */
	protected final MemoryBlockAddressArea mOverFlowPartitionsArea;

	/**
	 * The chain factory providing double linked lists represented by {@code MemoryBlock}s.
	 */
	protected final MemoryBlockChainFactory mMemoryBlockChainFactory;

	/**
	 * The overall status of this tape - e.g active or disposed
	 */
	private STATUS mStatus = STATUS.ACTIVE;

	/**
	 * This is the file writer associated with current spilling
	 */
	protected final FileWriter mAddressingSpaceDefaultFileWriter;

	/**
	 * This is the file reader associated with temporary disk writer to iterate over spilled file(s)
	 */
	protected final FileReader mAddressingSpaceDefaultFileReader;


	/**
	 * It instantiates a new instance of this class
	 * @param theSpillingBufferSize chunk size in bytes as a spilling buffer
	 * @param theAddressingSpaceDefaultFileWriter The file writer used for addressing area layout on disk
	 * @param theAddressingSpaceDefaultFileReader The file reader used for addressing area layout on disk
	 * @param theMemoryHashTape The memory tape (or called {@code DataArea}) where memory pages are organized on-memory.
	 * @param theMemoryContext Concrete {@code MemoryContext}
	 * @param theMemoryBlockChainFactory Concrete factory to get blocks and chains wrapped by them to avoid frequent
	 * object allocations
	 * @param theOperationTracker The parent operation tracker.
	 */
	public BaseSpillingSupportedHashTable(int theSpillingBufferSize,
																				FileWriter theAddressingSpaceDefaultFileWriter,
																				FileReader theAddressingSpaceDefaultFileReader,
																				M theMemoryHashTape,
																				MemoryContext theMemoryContext,
																				MemoryBlockChainFactory theMemoryBlockChainFactory,
																				OperationTracker theOperationTracker) {
		mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
		// The spilling directory, heap sorter and memory index use the context passed in, while
		// mMemoryContext below is taken from the hash tape.
		mBaseDir = theMemoryContext.getSpillingDirectory();
		mMemoryHashTape = theMemoryHashTape;
		mSortingChunkSize = theSpillingBufferSize;
		mMemoryContext = theMemoryHashTape.getMemoryContext();
		mMemoryBlockChainFactory = theMemoryBlockChainFactory;
		mAddressingSpaceDefaultFileReader = theAddressingSpaceDefaultFileReader;
		mAddressingSpaceDefaultFileWriter = theAddressingSpaceDefaultFileWriter;
		// The subclass override reads mMemoryHashTape, so that field must be assigned before this
		// call. Subclass fields are still unset here.
		mHeapSorter = createHeapSorter(theMemoryContext);
		mPartitionsArea = theMemoryHashTape.getTapeArea();
		mOverFlowPartitionsArea = theMemoryHashTape.getOverFlowPartitionsArea();
		mOpenAddressingTable = theMemoryHashTape.getOpenAddressingTable();
		mMemoryIndex = new MemoryIndex(theMemoryBlockChainFactory, theMemoryContext);
	}

	/**
	 * It creates a new disk (or file) iterator associated with current spiller
	 * @return Concrete {@code MultiInputIterator} implementation associated with current spilling mode
	 */
	protected abstract I createBlobIterator();

	/**
	 * It creates the memory-to-disk (hybrid) iterator
	 * @return This is memory-to-disk (or vice versa) iterator
	 */
	protected abstract I createMemoryDiskIterator();

	/**
	 * Indicates if there are any pages stored on-memory
	 * @return returns true, if there are pages (or in-memory items) else returns false
	 */
	protected abstract boolean hasMemoryElements();

	/**
	 * The accessor for the hybrid (memory & disk) iterator instance. Instances MUST be reused, so users and
	 * implementers are encouraged to cache instances.
	 *
	 * @return the multi-input iterator for this class
	 */
	protected abstract I getDualMultiInputIterator();

	/**
	 * The accessor for the disk only iterator instance. Instances MUST be reused for better caching
	 *
	 * @return {@code MultiInputIterator} associated with disk based items
	 */
	protected abstract I getBlobMultiInputIterator();

	/**
	 * It acquires blocks for the memory index until the required blocks count is reached or no more blocks
	 * can be obtained.
	 */
	private void acquireMemoryForIndex(long theRequiredBlocksCount) {
		// The index is cleared first. The loop has no body and stops at the required count or when
		// no further block can be obtained. A required count of 0 acquires nothing.
		mMemoryIndex.reset();
		while (mMemoryIndex.size() < theRequiredBlocksCount && mMemoryIndex.obtainNext());
	}

	/**
	 * It loads the span of address/layout index of the spilled partitions into memory (if any) for a quick access.
	 */
	protected void loadIndexToMemory() {
		try {
			long aTotalSegmentCount = 0;
			// With no partition blocks everything was spilled as one partition, and its count is
			// kept on the area itself, as spillPartition stores it. Otherwise each partition
			// header holds its count at offset 24.
			if (mPartitionsArea.isEmpty()) {
				aTotalSegmentCount = mPartitionsArea.get().getTotalSpilledElementsCount();
			}
			else {
				for (final MemoryBlock aAddressPartition : mPartitionsArea) {
					aTotalSegmentCount += aAddressPartition.getHeader().getLong(24L);
				}
			}
			// Nothing was spilled, so there is no index to load.
			if (aTotalSegmentCount == 0) {
				return;
			}
			// one long (8 bytes) per segment, rounded up to whole blocks
			long aTotalRequiredMemory = Utilities.multiplyLongPowerOfTwoAsLong(aTotalSegmentCount, 3);
			// For example, 1000 segments need 8000 bytes. With 4096-byte blocks, 8000 >> 12 = 1
			// and 8000 & 4095 = 3904, which is non-zero, so 2 blocks are needed.
			long aRequiredBlocksCount =
					Utilities.divideLongPowerOfTwoAsLong(aTotalRequiredMemory, mMemoryContext.getBlockSizeBitPosition()) +
							(Utilities.maskLongPowerOfTwoAsLong(aTotalRequiredMemory, mMemoryContext.getBlockSizeMask()) == 0 ? 0 : 1);

			acquireMemoryForIndex(aRequiredBlocksCount);

			// When no free blocks were obtained, fall back to blocks left over from data pages.
			if (mMemoryIndex.size() == 0) {
				tryAcquireFromDataBlocks(aRequiredBlocksCount);
			}
			// If still no memory is available, the index is not loaded and this returns without an
			// error.
			if (mMemoryIndex.size() > 0) {
				SpillingUtil.openDiskReader(mAddressingSpaceDefaultFileReader, mPartitionsArea.get());
				try {
					// The index may be only partly loaded. Each long holds one segment, so a
					// single 4096-byte block holds 512 of the 1000 segments.
					long aRequiredSegmentCount = Math.min(aTotalSegmentCount, Utilities.divideLongPowerOfTwoAsLong(mMemoryIndex.length(), 3));
					// Reset again so loading starts at the first acquired block.
					mMemoryIndex.reset();
					loadIndex(mMemoryIndex, aRequiredSegmentCount);
				}
				finally {
					// The layout reader is closed even if loading fails.
					mAddressingSpaceDefaultFileReader.close();
				}
			}
		}
		catch (final Throwable theThrowable) {
			throw Utilities.rethrow(theThrowable);
		}
	}

	/**
	 * It tries to acquire blocks from the memory of leftover buffer pages
	 *
	 * @param theRequiredBlocksCount The required blocks count representing the required memory for holding the index
	 */
	protected abstract void tryAcquireFromDataBlocks(long theRequiredBlocksCount);

	/**
	 * It loads the span of layout index from disk into memory for quick partitions index find associated with the partition
	 *
	 * @param theMemoryIndex The memory index instance holding index address as a block chain of memory blocks
	 * @param theRequiredSegmentCount The segment count of the index which must be loaded into memory
	 */
	protected abstract void loadIndex(MemoryIndex theMemoryIndex, long theRequiredSegmentCount);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void spillToTheDisk() {
		// Set before the emptiness check and kept until reset, so lookups consult the disk after
		// any spill call.
		mSpilled = true;
		if (hasMemoryElements()) {
			try {
				mOperationTracker.onStart(OperationType.SPILLING);
				logTapeSpilling();
				try {
					mOperationTracker.onStart(OperationType.SORTING);
					sortDataInBlocks();
				} finally {
					mOperationTracker.onDone(OperationType.SORTING);
				}
				// After sorting, the merge reads both in-memory blocks and data spilled earlier,
				// producing one new layout.
				sortAndSpill(getDualMultiInputIterator());
				// Loaded after sortAndSpill has recorded the new layout file, which this method
				// opens.
				loadIndexToMemory();
			} finally {
			  // Always restored because spillPartition overwrites the context's partition id.
			  mMemoryHashTape.restoreHashTableContext();
				mOperationTracker.onDone(OperationType.SPILLING);
			}
		}
	}

	/**
	 * It performs the sorting index file creation and actual spilling into the disk
	 * @param theDualMultiInputIterator The concrete {@code MultiInputIterator} instance wrapping in-memory and disk-based iterator {@code MemoryTapeIterator} and {@code DiskTapeIterator}
	 */
	protected void sortAndSpill(I theDualMultiInputIterator) {
		// The reader is opened on the previous layout file before a new file is created, so
		// earlier spilled data can be merged into it.
		openIndexReader();
		File aIndexFile = openIndexWriter();
		try {
			doSortAndSpill(theDualMultiInputIterator);
		}
		finally {
			// Runs whether or not spilling throws, closing both files and swapping in the new
			// layout file.
			onSpillingDone(aIndexFile);
		}
	}

	/**
	 * It just opens an index reader i.e layout of partitions on disk
	 */
	protected void openIndexReader() {
		SpillingUtil.openDiskReader(mAddressingSpaceDefaultFileReader, mPartitionsArea.get());
	}

	/**
	 * It opens a new index writer i.e layout of partitions on disk.
	 * @return Layout index file ( blobs of partition resided on disk )
	 */
	protected File openIndexWriter() {
		return SpillingUtil.openDiskWriter(mAddressingSpaceDefaultFileWriter, mBaseDir);
	}

	/**
	 * It does the actual spilling into disk based on source data collection and destination new memory index area.
	 *
	 * @param theDualMultiInputIterator Concrete instance of concrete {@code MultiInputIterator} containing both memory and disk data iterators.
	 */
	protected void doSortAndSpill(final I theDualMultiInputIterator) {
		long aSpilledBytesCount = 0;
		// Offsets restart at 0 because every spill writes a new file.
		mSpilledBytesCount.setValue(0);
		mHeapSorter.setChunkSize(mSortingChunkSize);
		//Note: We COULD be in case of not initialised partitions so we just spill all data into one single partition i.e no partitions
		if (mPartitionsArea.getPartitionsCount() == 0) {
			// This path releases the overflow area's memory once the single partition is spilled.
			spillPartition(theDualMultiInputIterator, aSpilledBytesCount, 0);
			mOverFlowPartitionsArea.disposeMemory();
			return;
		}

		// Partitions are written in id order, and each start offset is the running byte total. For
		// example, partitions of 160 and 80 bytes start at 0 and 160.
		for (int aPartitionId = 0; aPartitionId < mPartitionsArea.getPartitionsCount(); aPartitionId++) {
			aSpilledBytesCount = spillPartition(theDualMultiInputIterator, aSpilledBytesCount, aPartitionId);
		}
		// Released only after every partition is spilled, since each partition's spill may read
		// overflow blocks.
		mOverFlowPartitionsArea.disposeMemory();
	}

	/**
	 * It is called once spilling process is done: it closes the index writer and reader, deletes the previous
	 * spilled file and remembers the new one.
	 * @param theIndexFile The new layout index file
	 */
	protected void onSpillingDone(File theIndexFile) {
		// The old file is deleted before setSpilledFile, because afterwards getSpilledFile would
		// return the new file.
		AutoCloser.close(mAddressingSpaceDefaultFileWriter,
										 mAddressingSpaceDefaultFileReader,
										 () -> SpillingUtil.deleteFile(mPartitionsArea.get().getSpilledFile()),
										 () -> mPartitionsArea.get().setSpilledFile(theIndexFile));
	}

	/**
	 * It handles an actual spilling and signal source collection to close piled up memory chain and prepare them for
	 * an iteration (since they have been sorted and spilled).
	 *
	 * @param theDualMultiInputIterator Concrete instance of concrete {@code BlobMultiInputIterator} containing both memory and disk data iterators.
	 * @param theSpilledBytesCount Overall accumulated spilled bytes count.
	 * @param thePartitionId The current spilling partition id
	 *
	 * @return Overall spilled bytes count up to the next processing
	 */
	protected final long spillPartition(final I theDualMultiInputIterator, long theSpilledBytesCount, int thePartitionId) {
		// The context keeps its partition id only for the tape's current partition, otherwise
		// DUMMY_INDEX. spillToTheDisk restores the context afterwards.
		mMemoryHashTape.getHashTableContext().setPartitionId(thePartitionId == mMemoryHashTape.getPartitionId() ? mMemoryHashTape.getPartitionId() : Utilities.DUMMY_INDEX);
		// The counter is per partition and is read back after doSpillPartition.
		mPartitionSpilledElementsCount.setValue(0);
		MemoryBlock aAddressPartition = mMemoryHashTape.getPartition(thePartitionId);
		doSpillPartition(theDualMultiInputIterator, aAddressPartition);
		if (aAddressPartition != null) {
			mMemoryHashTape.resetPartition(aAddressPartition);
		}
		long aPartitionSpilledElementsCount = mPartitionSpilledElementsCount.getValue();
		//Note: update partition header with the spilled file offset and the spilled elements count
		if (aAddressPartition != null) {
			// Offset 16 holds this partition's start in the new file. Offset 24 holds its element
			// count, which loadIndexToMemory sums.
			aAddressPartition.getHeader().putLong(16L, theSpilledBytesCount);
			aAddressPartition.getHeader().putLong(24L, aPartitionSpilledElementsCount);
		}
		else {
			// Without a partition block, the counts go on the area itself, which loadIndexToMemory
			// reads when the area is empty.
			mPartitionsArea.get().setMemoryElementsCount(0);
			mPartitionsArea.get().setTotalSpilledElementsCount(aPartitionSpilledElementsCount);
		}
		long aPartitionSpilledBytesCount = calculateSpilledPartitionBytes(aPartitionSpilledElementsCount);
		// The result is the start offset of the next partition.
		return theSpilledBytesCount + aPartitionSpilledBytesCount;
	}

	/**
	 * It calculates a physical partition's on disk size on spilling for later iteration and e.g bucket counting
	 * @param theSpilledElementsCount The number of elements in the spilled partition to calculate size on disk in bytes.
	 */
	protected abstract long calculateSpilledPartitionBytes(long theSpilledElementsCount);

	/**
	 * It provides a concrete instance which is reused for all spilling iterations since we cannot spill in parallel.
	 *
	 * @return concrete quick sorter of {@code QuickSorter} type used for quick sorting a page before store them into the
	 * disk for later retrieval.
	 */
	protected abstract S quickSorter();

	/**
	 * It performs the spilling of concrete one partition based on its identifier. Spilled partition is represented by a link of
	 * blocks and their partition identifier.
	 *
	 * @param theDualMultiInputIterator Concrete instance of concrete {@code BlobMultiInputIterator} containing both memory and disk data iterators.
	 * @param theAddressPartition Concrete {@code MemoryBlock} instance representing spilled link of blocks with
	 * the same partition index identifier.
	 */
	protected void doSpillPartition(final I theDualMultiInputIterator, final MemoryBlock theAddressPartition) {
		// Exposes the partition being spilled, possibly null, to iterators built on
		// mPartitionSupplier.
		mPartitionSupplier.set(theAddressPartition);
		mHeapSorter.assembleAll(theDualMultiInputIterator, getOutputCollector());
	}

	/**
	 * It sorts both spillable partitions and overflow page memory blocks before working with them as these are not
	 * sorted yet: sorting means these should be sorted and compacted for spilling.
	 */
	private void sortDataInBlocks() {
		sortBlocksInArea(mPartitionsArea);
		sortBlocksInArea(mOverFlowPartitionsArea);
	}

	/**
	 * It performs actual sorting of data in blocks of {@code DataArea} tape.
	 * @param theDataArea tape where its data are sorted in pages
	 */
	private void sortBlocksInArea(final DataArea theDataArea) {
		// One sorter instance is reused for every block of the area.
		final S aQuickSorter = quickSorter();
		for (final MemoryBlock aAddressPartition : theDataArea) {
			// The table is rebound to each block before its slot count is read.
			mOpenAddressingTable.setMemoryAccessor(aAddressPartition);
			final int aSlotCount = mOpenAddressingTable.getSlotsCount();
			// Blocks with no slots are skipped.
			if (aSlotCount > 0) {
				mOperationTracker.onNext(OperationType.SORTING);
				aQuickSorter.gotoSource(aAddressPartition);
				// The slot count is read before compacting and used as the sort range, so the sort
				// relies on compaction placing the occupied slots first.
				mOpenAddressingTable.compactTable();
				aQuickSorter.sort(0, aSlotCount);
			}
		}
	}

	/**
	 * It obtaints a new {@code OutputCollector} instance. This instance should be reused to avoid extra object
	 * allocations which may throw us back on spilling performance.
	 *
	 * @return concrete {@code OutputCollector} instance responsible for collecting output elements per-partition
	 */
	protected abstract O getOutputCollector();

	/**
	 * It creates a new memory input iterator for memory items which have not been spilled yet
	 * @return The in-memory iterator with default application parameters
	 */
	protected abstract I createMemoryInputIterator();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// Only a disposed collection is rejected. Any other state returns to ACTIVE.
		if (mStatus == STATUS.DISPOSED) {
			throw new IllegalStateException("Collection has already been disposed");
		}
		mSpilled = false;
		setActive();
		mMemoryHashTape.resetPartitions();
		getDualMultiInputIterator().reset();
		getBlobMultiInputIterator().reset();
		AutoCloser.close(mAddressingSpaceDefaultFileWriter, mAddressingSpaceDefaultFileReader);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// The status is set before any resource is released.
		setDisposed();
		AutoCloser.close(Disposables.asCloseable(mHeapSorter),
										 Disposables.asCloseable(mMemoryIndex),
										 () -> mPartitionSupplier.set(null),
										 Disposables.asCloseable(getDualMultiInputIterator()),
										 Disposables.asCloseable(getBlobMultiInputIterator()));
	}

	/**
	 * It logs a debug message when the spilling process starts.
	 */
	private void logTapeSpilling() {
		// The guard skips building the message when debug logging is off.
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Collection " + getCollectionClass() + " started spilling process ... ");
		}
	}

	/**
	 * It checks if current hash tape is ready for lookup
	 */
	protected void checkTableForLookUp() {
		// Lookups are allowed only in the OPENED state. ACTIVE or ITERATING fail.
		if (!isOpened()) {
			throw new IllegalStateException("HashTable should be opened for lookup - use start method");
		}
	}

	/**
	 * It creates a new heap sorter associated with current spiller in use by concrete aggregator tape
	 * @return Concrete sorter ( i.e {@code Sorter<I, O> }  )
	 */
	protected abstract H createHeapSorter(MemoryContext theMemoryContext);

	/**
	 * It assigns the table status as "opened"
	 */
	@Override
	public void setOpened() {
		mStatus = STATUS.OPENED;
	}

	/**
	 * It assigns the table status as "disposed"
	 */
	@Override
	public void setDisposed() {
		mStatus = STATUS.DISPOSED;
	}

	/**
	 * It assigns the table status as "activated"
	 */
	@Override
	public void setActive() {
		mStatus = STATUS.ACTIVE;
	}

	/**
	 * It assigns the table status as "iterating"
	 */
	@Override
	public void setIterating() {
		mStatus = STATUS.ITERATING;
	}

	/**
	 * It checks if table status as "active"
	 */
	@Override
	public boolean isActive() {
		return mStatus == STATUS.ACTIVE;
	}

	/**
	 * It checks if table status as "disposed"
	 */
	@Override
	public boolean isDisposed() {
		return mStatus == STATUS.DISPOSED;
	}

	/**
	 * It checks if table status as "opened"
	 */
	@Override
	public boolean isOpened() {
		return mStatus == STATUS.OPENED;
	}

	/**
	 * It checks if table status as "iterating"
	 */
	@Override
	public boolean isIterating() {
		return mStatus == STATUS.ITERATING;
	}

	/**
	 * It returns the class used to name the logger of this collection.
	 */
	protected abstract Class<?> getCollectionClass();
}
