package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.DiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.MemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.ConventionalHashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMemoryInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.sort.sorters.heap.HashTableHeapSorter;
import com.selrobex.memory.structure.sort.sorters.quick.HashTableSorter;

/**
 * The spilling part of a hash set: like that of a hash table, with one value per key.
 */
public final class SpillingSupportedHashSetImpl extends BaseConventionalSpillingSupportedHashTable
																		implements ConventionalSpillingSupportedHashSet {

	/**
	 * The hybrid iterator combining the disk and memory iterators.
	 */
	private final HashTableTapeIterator mCombinedIterator;

	/**
	 * Concrete quick sorter associated with this spilling collection
	 */
	private final HashTableSorter mQuickSorter;

	/**
	 * The iterator for memory.
	 */
	private final MemoryTapeIterator mMemoryIterator;

	/**
	 * The iterator for disk.
	 */
	private final DiskTapeIterator mDiskIterator;

	/**
	 * It instantiates a new spilling supported hash table with concrete memory context.
	 * @param theSpillingBufferSize chunk size in bytes as a spilling buffer
	 * @param theDiskDataBlocksWriter The file writer used for literal data blocks on disk.
	 * @param theDiskDataBlocksReader The file reader used for literal data blocks on disk layout
	 * @param theAddressingSpaceDefaultFileWriter The file writer used for addressing area layout on disk
	 * @param theAddressingSpaceDefaultFileReader The file reader used for addressing area layout on disk
	 * @param theMemoryHashTable The memory table (or called {@code DataArea}) where memory pages are organized.
	 * @param theMemoryContext Concrete {@code MemoryContext}
	 * @param theMemoryBlockChainFactory Concrete factory to get blocks and chains wrapped by them
	 * @param theOperationTracker The parent operation tracker.
	 */
	public SpillingSupportedHashSetImpl(int theSpillingBufferSize,
																				FileWriter theDiskDataBlocksWriter,
																				FileReader theDiskDataBlocksReader,
																				FileWriter theAddressingSpaceDefaultFileWriter,
																				FileReader theAddressingSpaceDefaultFileReader,
																				ConventionalMemoryHashTape theMemoryHashTable,
																				MemoryContext theMemoryContext,
																				MemoryBlockChainFactory theMemoryBlockChainFactory,
																				OperationTracker theOperationTracker) {
		// The base constructor calls createHeapSorter and getCollectionClass before the fields
		// below are set.
		super(theSpillingBufferSize,
					theDiskDataBlocksWriter,
					theDiskDataBlocksReader,
			    theAddressingSpaceDefaultFileWriter,
					theAddressingSpaceDefaultFileReader,
					theMemoryHashTable,
					theMemoryContext,
					theMemoryBlockChainFactory,
					theOperationTracker);
		// On failure the partly built object is disposed, so dispose may run while some fields
		// below are still null.
		try {
			// The disk and memory iterators must exist before the combined iterator, which takes
			// both of them.
			mDiskIterator = createDiskIterator(theMemoryContext);
			// Built from fields the base constructor has already set, such as the partitions areas
			// and the open-addressing table.
			mMemoryIterator = createMemoryIterator(theMemoryContext);
			// The combined iterator reads the disk only after spillToTheDisk enables it.
			mCombinedIterator = new HashTableTapeIterator(mDiskIterator, mMemoryIterator);
			// Uses the tape's default comparator, the same one createHeapSorter passes to the heap
			// sorter.
			mQuickSorter = new HashTableSorter(true,
																				 mDataMemoryBlockChainHolder,
																				 theMemoryHashTable.getDefaultComparator(),
																				 mMemoryContext,
																				 mMemoryBlockChainFactory);
			// The base class's main iterator is switched to uniqueness mode, matching isKeyUnique
			// returning true.
			mAggregatorMainIterator.setUniquenessMode(true);
    }
		catch (final Throwable t) {
			// Anything the base constructor acquired is released before the failure propagates.
			dispose();
			// The same Throwable is rethrown; only unchecked ones can come from the try, so the
			// constructor declares no exceptions.
			throw t;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(ByteReader theKeyReader) {
		// The base lookup check runs before the key context is set or either iterator is asked
		// anything.
		checkTableForLookUp();
		// Sets the tape's lookup context from the key before hasNext is called on either iterator.
		mMemoryHashTape.initContext(theKeyReader);
		try {
			// Memory is checked first. The disk is consulted only after a spill.
			if (mMemoryIterator.hasNext()) {
				// A match in memory ends the lookup without touching the disk.
				return true;
			}
			// When nothing has been spilled, the disk iterator is never asked. Example: a key
			// absent from memory with mSpilled false gives false at once.
			return mSpilled && mDiskIterator.hasNext();
		}
		finally {
			// The disk iterator is closed only when it could have been used, and the memory
			// iterator is always closed.
			if (mSpilled) {
				mDiskIterator.close();
			}
			mMemoryIterator.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void spillToTheDisk() {
		// The base spill sets mSpilled, which the next line reads.
		super.spillToTheDisk();
		// Disk reading follows mSpilled, which is true after any spill call, even when memory was
		// empty.
		mCombinedIterator.setUseDisk(mSpilled);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
		// The base resources are opened before the disk iterator's.
		super.start();
		if (mSpilled) {
			// Disk resources are opened only if spilled, mirroring stop.
			mDiskIterator.openResources();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() {
		// The base stop runs first; the disk resources are then closed if a spill has happened.
		super.stop();
		if (mSpilled) {
			mDiskIterator.closeResources();
		}
	}

	/**
	 * Indicates whether this hash table holds unique keys.
	 *
	 * @return true if Hash Table holding unique (unduplicatable) key(s) - false otherwise.
	 */
	@Override
	protected boolean isKeyUnique() {
		// A key is in the set once.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		// The base reset runs before the combined iterator is told to stop using the disk.
		super.reset();
		// Reset cleared mSpilled, so the disk is no longer consulted.
		mCombinedIterator.setUseDisk(false);
		// Closes both iterators; the combined iterator is only switched, not closed.
		AutoCloser.close(mDiskIterator, mMemoryIterator);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// The base resources are released first, then the sorter and iterators of this class.
		AutoCloser.close(() -> super.dispose(),
										 Disposables.asCloseable(mQuickSorter),
										 Disposables.asCloseable(mDiskIterator),
										 Disposables.asCloseable(mMemoryIterator));
	}

	@Override
	protected HashTableHeapSorter createHeapSorter(MemoryContext theMemoryContext) {
		// Called from the base constructor, where mMemoryHashTape is already assigned but fields
		// of this class are not.
		return new HashTableHeapSorter(theMemoryContext, mMemoryHashTape.getDefaultComparator(), true);
	}

	/**
	 * It creates a new memory iterator over the in-memory data of this hash table
	 * @param theMemoryContext Concrete {@code MemoryContext}
	 * @return Concrete in-memory iterator for this data collection
	 */
	private MemoryTapeIterator createMemoryIterator(MemoryContext theMemoryContext) {
		// The base open-addressing table is cast to ConventionalOpenAddressingTable, so it must be
		// of that type or construction fails with ClassCastException.
		return new MemoryTapeIterator(mPartitionsArea,
																					mOverFlowPartitionsArea,
																					mMemoryHashComparator,
																					(ConventionalOpenAddressingTable) mOpenAddressingTable,
																					mDataMemoryBlockChainHolder,
																					mHashTableContext,
																					theMemoryContext,
																					true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Class<?> getCollectionClass() {
		// Returns a constant because it is called during base field initialization.
		return HashSet.class;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HashTableSorter quickSorter() {
		// Null until the constructor body has run, so base code that calls this during
		// construction gets null.
		return mQuickSorter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ConventionalHashTableMultiInputIterator createMemoryInputIterator() {
		// mPartitionSupplier yields the partition currently being spilled.
		return new HashTableMemoryInputIterator(16, 4, mPartitionSupplier, mOverFlowPartitionsArea, mMemoryContext, mDataMemoryBlockChainHolder, mOpenAddressingTable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AggregatorMemoryTapeIterator createMemoryAggregatorIterator(MemoryContext theMemoryContext) {
		// Uses its own open addressing table sized to one block rather than the shared
		// mOpenAddressingTable.
		return new HashTableMemoryTapeIterator(new DefaultOpenAddressingTable(mMemoryHashComparator, theMemoryContext.getBlockSize()),
																			 mPartitionsArea,
																			 mOverFlowPartitionsArea,
																			 mDataMemoryBlockChainHolder,
																			 mHashTableContext,
																			 theMemoryContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ConventionalSegmentedTapeIterator createDiskAggregatorIterator(HashTableMultiInputIterator theDiskMultiInputIterator) {
		// Disk iteration reads through both readers held by the base, the data-blocks reader and
		// the addressing-space reader, together with the given multi-input iterator.
		return new HashTableDiskTapeIterator(mDiskDataBlocksReader, mAddressingSpaceDefaultFileReader, mDataMemoryBlockChainHolder, mPartitionsArea, theDiskMultiInputIterator);
	}
}
