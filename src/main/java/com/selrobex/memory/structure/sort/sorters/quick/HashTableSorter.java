/*
 * Orders the fixed-layout entry slots of a hash table held in one MemoryBlock, ranking each slot
 * by partition hash code, then hash code, then full element content through the supplied
 * Comparator. readCurrent caches the pivot slot's three fields, and compare(index) ranks another
 * slot against that cached pivot, so readCurrent must run before compare for each new pivot.
 * gotoSource switches the block being sorted and keeps a one-block chain pointing at it. dispose
 * releases both tape-input factories.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.MemoryBlockAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

public final class HashTableSorter extends BasePower2SlotSorter<MemoryBlock> {

	/**
	 * Once gotoSource has run, this chain holds the current source block as its only element.
	 */
	private final MemoryBlockChain mSingleBlockChain;

	/**
	 * Pivot fields are written only by readCurrent and read by compare(long), so they always
	 * describe the slot read last.
	 */
	private int mPivotHashCode;

	private long mPivotSegmentAddress;

	private int mPivotPartitionHashCode;


	private final Comparator mComparator;

	private final MemoryContext mMemoryContext;

	private final Supplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;

	private final HashTableTapeElementInputFactory mTapeElementInputFactory;

	private final HashTableTapeElementInputFactory mPivotTapeElementInputFactory;


	public HashTableSorter(final boolean theUniquesMode,
	                       final Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier,
	                       final Comparator theComparator,
	                       final MemoryContext theMemoryContext,
	                       final MemoryBlockChainFactory theMemoryBlockChainFactory) {
		// The order is fixed to ascending. The three fields read from each slot below span bytes 0
		// through 15.
		super(16, 4, SortOrder.ASC);

		// A null comparator fails here with NullPointerException, before any factory is created.
		Preconditions.checkNotNull(theComparator);

		mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
		mPivotTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);

		// Both factories get the same header and uniqueness settings before either is used.
		initFactories(theUniquesMode);

		mComparator = theComparator;
		mMemoryContext = theMemoryContext;
		mMemoryBlockChainObjectSupplier = theMemoryBlockChainObjectSupplier;
		mSingleBlockChain = theMemoryBlockChainFactory.createMemoryBlockChain();
	}


	@Override
	public void gotoSource(final MemoryBlock theMemorySource, final OperationTracker theOperationTracker) {
		super.gotoSource(theMemorySource, theOperationTracker);
		// The first call adds the block and later calls overwrite index 0, so this method never
		// grows the chain past one block.
		if (mSingleBlockChain.size() == 0) {
			mSingleBlockChain.add(theMemorySource);
		} else {
			mSingleBlockChain.setMemoryBlock(0, theMemorySource);
		}
	}

	@Override
	protected int compare(final long theIndex) {
		// The slot at the index is read field by field and ranked against the cached pivot values.
		final long aAddress = addressOfIndex(theIndex);
		final long aSegmentAddress = readSegmentAddress(aAddress);
		final int aHashCode = readHashCode(aAddress);
		final int aPartitionHashCode = readPartitionHashCode(aAddress);

		return compare(aPartitionHashCode, aSegmentAddress, aHashCode,
				mPivotPartitionHashCode, mPivotSegmentAddress, mPivotHashCode);
	}

	@Override
	protected SourceAccessor<MemoryBlock> createAccessor() {
		return new MemoryBlockAccessor(slotSize());
	}

	@Override
	protected void readCurrent(final long theIndex) {
		final long aAddress = addressOfIndex(theIndex);
		mPivotSegmentAddress = readSegmentAddress(aAddress);
		mPivotHashCode = readHashCode(aAddress);
		mPivotPartitionHashCode = readPartitionHashCode(aAddress);
	}

	@Override
	public final void dispose() {
		// The sorter is marked released before its factories are disposed.
		Disposables.markReleased(this);
		mTapeElementInputFactory.dispose();
		mPivotTapeElementInputFactory.dispose();
	}

	/**
	 * Slot layout is an 8-byte segment address at offset 0, a 4-byte hash code at offset 8 and a
	 * 4-byte partition hash code at offset 12.
	 */
	private long readSegmentAddress(final long theAddress) {
		return mSourceAccessor.readLong(theAddress);
	}

	private int readHashCode(final long theAddress) {
		return mSourceAccessor.readInt(theAddress + 8L);
	}

	private int readPartitionHashCode(final long theAddress) {
		return mSourceAccessor.readInt(theAddress + 12L);

	}

	private void initFactories(final boolean theUniquesMode) {
		mTapeElementInputFactory.setElementHeader(true);
		mPivotTapeElementInputFactory.setElementHeader(true);

		mTapeElementInputFactory.setUniquenessMode(theUniquesMode);
		mPivotTapeElementInputFactory.setUniquenessMode(theUniquesMode);
	}

	private int compareElements(final long theLeftSegmentAddress, final long theRightSegmentAddress) {
		// Each side gets a tape input positioned at its own segment address, using the chain the
		// supplier returns at this call. Both sides use the non-pivot factory.
		final TapeElementInput aLeftTapeElementInput = mTapeElementInputFactory.createMemoryInput(mMemoryContext, mMemoryBlockChainObjectSupplier.get(), theLeftSegmentAddress);
		final TapeElementInput aRightTapeElementInput = mTapeElementInputFactory.createMemoryInput(mMemoryContext, mMemoryBlockChainObjectSupplier.get(), theRightSegmentAddress);

		return mComparator.compare(aLeftTapeElementInput, aRightTapeElementInput);
	}

	private int compare(final int theLeftPartitionHashCode,
	                    final long theLeftSegmentAddress,
	                    final int theLeftHashCode,
	                    final int theRightPartitionHashCode,
	                    final long theRightSegmentAddress,
	                    final int theRightHashCode) {
		// Integer.compare uses signed order, so a left partition hash of -5 against a right one of
		// 3 returns -1 right away.
		int aCmpResult = Integer.compare(theLeftPartitionHashCode, theRightPartitionHashCode);
		if (aCmpResult != 0) {
			return aCmpResult;
		}
		// We need to compare left and right pointers. If they are equal, then
		// there is nothing else to do
		if (theLeftSegmentAddress == theRightSegmentAddress) {
			return 0;
		}

		// Hash codes matter only within one partition. For example, left 7 against right 7 falls
		// through to the content comparison.
		aCmpResult = Integer.compare(theLeftHashCode, theRightHashCode);
		if (aCmpResult != 0) {
			return aCmpResult;
		}

		// This is reached only when partition and hash codes both match at different addresses,
		// the one case that reads element data.
		return compareElements(theLeftSegmentAddress, theRightSegmentAddress);
	}


}
