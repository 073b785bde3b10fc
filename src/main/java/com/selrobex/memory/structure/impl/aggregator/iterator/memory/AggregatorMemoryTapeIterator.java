/*
 * Walks the keys held in a hash table's memory blocks as segments. nextSegment0 scans the slots of
 * every block in index order, partition blocks first and then overflow blocks, and hasNext0
 * follows the current key's value chain from element to element. A key can have slots in several
 * blocks of its partition chain, which are linked through each block header's next overflow index.
 * The key is given at the first of those blocks only: the chains in the other blocks are queued in
 * mHeads, and their counts are summed into mRecordsCount. The one table object is pointed at one
 * block at a time by initOpenAddressing, so every lookup moves it.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.memory;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.aggregator.iterator.BaseAggregatorSegmentedTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.util.ArrayDeque;
import java.util.function.Supplier;

/**
 * The keys a hash table holds in memory, block by block (the partition blocks, then the overflow
 * blocks) and slot by slot, each with its values. A key found in an earlier block of its partition
 * is skipped, as its values were given there. In uniqueness mode a key gives its first value only.
 */
public class AggregatorMemoryTapeIterator extends BaseAggregatorSegmentedTapeIterator {

    protected final DefaultOpenAddressingTable mOpenAddressingTable;
    protected final PartitionsArea mPartitionsArea;
    protected final MemoryBlockAddressArea mOverFlowPartitionsArea;
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    protected final MemoryContext mMemoryContext;
    private final MemoryBlockChainByteReaderWriter mData;
    private final DefaultTapeElementInputFactory mFactory;
    private final DefaultHashTableTapeElementInput mValue = new DefaultHashTableTapeElementInput();
    private long mSegmentAddress = -1L;
    /**
     * The first values of the current key's other chains: a key put again once its block was
     * full gets a chain in a later block of its partition too.
     */
    private final ArrayDeque<Long> mHeads = new ArrayDeque<>();
    /**
     * mBlock indexes blocks as block() numbers them, and mSlot is the last slot looked at, -1
     * before the first, so ++mSlot starts at slot 0.
     */
    private int mBlock;
    private int mSlot;
    /**
     * Address of the next value to give on the chain being read, -1 once that chain ends.
     */
    private long mNext;
    /**
     * True until the current key's first value has been given; uniqueness mode stops after it.
     */
    private boolean mFirst;

    public AggregatorMemoryTapeIterator(ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable, PartitionsArea thePartitionsArea,
                                        MemoryBlockAddressArea theOverFlowPartitionsArea, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                        ConventionalHashTableContext<MemoryBlock, MemoryBlock> theHashTableContext, MemoryContext theMemoryContext) {
        mOpenAddressingTable = (DefaultOpenAddressingTable) theOpenAddressingTable;
        mPartitionsArea = thePartitionsArea;
        mOverFlowPartitionsArea = theOverFlowPartitionsArea;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mMemoryContext = theMemoryContext;
        mData = new MemoryBlockChainByteReaderWriterImpl(theDataMemoryBlockChainSupplier, theMemoryContext);
        mFactory = new DefaultTapeElementInputFactory(theMemoryContext);
        reset0();
    }

    /**
     * In the comparator's uniqueness mode nextOf follows no link, so each chain is one element
     * long, and each value built is put in uniqueness mode too.
     */
    private boolean hasTails() {
        return !mOpenAddressingTable.getHashComparator().getUniquenessMode();
    }

    private int blocksCount() {
        return mPartitionsArea.get().size() + mOverFlowPartitionsArea.getMemoryBlocksCount();
    }

    /**
     * Indexes below the partitions count are partition blocks and the rest are overflow blocks:
     * with 4 partitions and 2 overflow blocks, index 5 is overflow block 1.
     */
    private MemoryBlock block(int theIndex) {
        final int aPartitions = mPartitionsArea.get().size();
        return theIndex < aPartitions ? mPartitionsArea.get().get(theIndex) : mOverFlowPartitionsArea.getMemoryBlock(theIndex - aPartitions);
    }

    /**
     * @return the first block of the partition chain the block belongs to
     */
    private MemoryBlock chainStart(int thePartitionHashCode) {
        // The mask picks the partition and needs a power-of-two partitions count: with 8
        // partitions, partition hash 13 gives 13 & 7 = 5.
        return mPartitionsArea.getPartition(thePartitionHashCode & (mPartitionsArea.getPartitionsCount() - 1));
    }

    /**
     * @return true if the key at theSegment is in a block of its partition before theBlock
     */
    private boolean inEarlierBlock(MemoryBlock theBlock, long theSegment, int theHashCode, int thePartitionHashCode) {
        // Follows the chain from its first block through each header's next overflow index,
        // stopping at theBlock or at a negative index, which ends the chain.
        MemoryBlock aBlock = chainStart(thePartitionHashCode);
        while (aBlock != null && aBlock != theBlock) {
            if (findSlot(aBlock, theSegment, theHashCode) >= 0) {
                return true;
            }
            final int aNext = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
            aBlock = aNext < 0 ? null : mOverFlowPartitionsArea.getMemoryBlock(aNext);
        }
        return false;
    }

    /**
     * @return the slot of theBlock whose key equals the key of the element at theSegment, -1 for none
     */
    private int findSlot(MemoryBlock theBlock, long theSegment, int theHashCode) {
        // Points the shared table at theBlock, so a caller that reads its own block afterwards
        // must point the table back first.
        mOpenAddressingTable.initOpenAddressing(theBlock);
        final int aCapacity = mOpenAddressingTable.getTableCapacity();
        int aSlot = Utilities.maskIntPowerOfTwoAsInt(theHashCode, aCapacity - 1);
        // Linear probing from the masked hash: an empty slot (-1) ends the search, and the loop is
        // bounded by the capacity, so a full table without the key also gives -1. With capacity 16
        // and hash 35 the search starts at slot 3 and wraps from 15 to 0.
        for (int i = 0; i < aCapacity; i++) {
            final long aSegment = mOpenAddressingTable.getSegmentAddress(aSlot);
            if (aSegment == -1L) {
                return -1;
            }
            if (mOpenAddressingTable.getHashCode(aSlot) == theHashCode
                && mOpenAddressingTable.getHashComparator().compare(aSegment, theSegment) == 0) {
                return aSlot;
            }
            aSlot = Utilities.maskIntPowerOfTwoAsInt(aSlot + 1, aCapacity - 1);
        }
        return -1;
    }

    @Override
    protected boolean nextSegment0() {
        while (mBlock < blocksCount()) {
            final MemoryBlock aBlock = block(mBlock);
            mOpenAddressingTable.initOpenAddressing(aBlock);
            while (++mSlot < mOpenAddressingTable.getTableCapacity()) {
                // Re-pointed on every slot because inEarlierBlock and findSlot move the shared
                // table to other blocks.
                mOpenAddressingTable.initOpenAddressing(aBlock);
                final long aSegment = mOpenAddressingTable.getSegmentAddress(mSlot);
                if (aSegment != -1L && aSegment < dataEnd()) {
                    mHashCode = mOpenAddressingTable.getHashCode(mSlot);
                    mPartitionHashCode = mOpenAddressingTable.getPartitionHashCode(mSlot);
                    // A key also found in an earlier block of its partition chain is skipped here,
                    // so each key is given at one block only.
                    if (inEarlierBlock(aBlock, aSegment, mHashCode, mPartitionHashCode)) {
                        continue;
                    }
                    mSegmentAddress = aSegment;
                    mFirst = true;
                    mHeads.clear();
                    // The count starts with this chain's elements; each later block of the chain
                    // that holds the key adds its own chain's count through addHead and has that
                    // chain's first value queued.
                    mRecordsCount = value(aSegment).getSegmentElementsCount();
                    int aNext = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
                    while (aNext >= 0) {
                        final MemoryBlock aLater = mOverFlowPartitionsArea.getMemoryBlock(aNext);
                        final int aSlot = findSlot(aLater, aSegment, mHashCode);
                        if (aSlot >= 0) {
                            addHead(mOpenAddressingTable.getSegmentAddress(aSlot));
                        }
                        aNext = aLater.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
                    }
                    mNext = aSegment;
                    return true;
                }
            }
            mBlock++;
            mSlot = -1;
        }
        return false;
    }

    private DefaultHashTableTapeElementInput value(long theAddress) {
        // The address packs the data block index in its high bits and the offset in its low bits;
        // the one mValue is reused, so each call overwrites the element the previous call
        // returned.
        mValue.setDelegate(mFactory.createMemoryInput(mDataMemoryBlockChainSupplier.get(),
                                                      Utilities.getOffset(theAddress, mMemoryContext.getBlockSizeMask()),
                                                      Utilities.getIndex(theAddress, mMemoryContext.getBlockSizeBitPosition())));
        mValue.setUniquenessMode(!hasTails());
        return mValue;
    }

    private void addHead(long theSegment) {
        if (theSegment != -1L && theSegment < dataEnd()) {
            mHeads.add(theSegment);
            mRecordsCount += value(theSegment).getSegmentElementsCount();
        }
    }

    /**
     * @return the address the data written ends at: a slot may hold the address of an element
     * whose writing ran out of memory (the memory is then spilled), which is not read
     */
    private long dataEnd() {
        final MemoryBlockChain aChain = mDataMemoryBlockChainSupplier.get();
        return Utilities.calculateAddress(aChain.currentIndex(), aChain.currentBlockOffset(), mMemoryContext.getBlockSizeBitPosition());
    }

    private long nextOf(long theAddress) {
        if (!hasTails()) {
            return -1L;
        }
        // An element is a long length followed by that many bytes, the last of which is 1 for a
        // head, and the next-element address sits a tail size before the end: with length 40 at
        // address A, the flag is read at A+47 and the link at A+48 minus the tail size.
        mData.setPosition(theAddress);
        final long aLength = mData.readLong();
        mData.setPosition(theAddress + Long.BYTES + aLength - 1);
        final boolean aHead = mData.readByte() == 1;
        mData.setPosition(theAddress + Long.BYTES + aLength
                          - (aHead ? DefaultHashTableTapeElementInput.HEAD_TAIL_SIZE : DefaultHashTableTapeElementInput.VALUE_TAIL_SIZE));
        final long aNext = mData.readLong();
        // A link at or past the written data counts as the end of the chain.
        return aNext < dataEnd() ? aNext : -1L;
    }

    @Override
    protected boolean hasNext0() {
        // In uniqueness mode the key stops after its first value, however many chains it has.
        if (mUniquenessMode && !mFirst) {
            return false;
        }
        if (mNext < 0) {
            if (mHeads.isEmpty()) {
                return false;
            }
            // When the current chain ends, the next queued chain of the same key is read.
            mNext = mHeads.poll();
        }
        final long aAddress = mNext;
        mFirst = false;
        mNext = nextOf(aAddress);
        mTapeElementInput = value(aAddress);
        return true;
    }

    @Override
    protected HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    /**
     * Also run by the constructor; mSlot at -1 makes the first scan start at slot 0 of block 0,
     * while mFirst is left alone because nextSegment0 and seekKey set it.
     */
    @Override
    protected void reset0() {
        mHeads.clear();
        mSegmentAddress = -1L;
        mBlock = 0;
        mSlot = -1;
        mNext = -1L;
    }

    @Override
    protected void close0() {
        reset0();
    }

    @Override
    protected void dispose0() {
        reset0();
        mFactory.dispose();
    }

    @Override
    public long getSegmentAddress() {
        return mSegmentAddress;
    }

    /**
     * Moves to the key of theElement in the blocks of its partition.
     */
    @Override
    public boolean seekKey(int theHashCode, int thePartitionHashCode, ByteReader theElement) {
        // Visits every block of the partition chain, queues the key's chain from each block that
        // holds it and sums their counts; the first becomes the chain to read and the rest wait in
        // mHeads. The block and slot position of nextSegment0 is left where it was.
        forgetChecked();
        mHeads.clear();
        mRecordsCount = 0L;
        MemoryBlock aBlock = chainStart(thePartitionHashCode);
        while (aBlock != null) {
            mOpenAddressingTable.initOpenAddressing(aBlock);
            if (mOpenAddressingTable.getSlotsCount() > 0) {
                final int aCell = mOpenAddressingTable.searchSlot(theElement, theHashCode);
                // searchSlot reports a found key as zero or a negated slot number, so -aCell is
                // the slot: -3 means slot 3 and 0 means slot 0.
                if (aCell <= 0) {
                    addHead(aBlock.getLong(ConventionalOpenAddressingTable.getSegmentCellAddress(-aCell)));
                }
            }
            final int aNext = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
            aBlock = aNext < 0 ? null : mOverFlowPartitionsArea.getMemoryBlock(aNext);
        }
        if (mHeads.isEmpty()) {
            mNext = -1L;
            mSegmentAddress = -1L;
            return false;
        }
        mHashCode = theHashCode;
        mPartitionHashCode = thePartitionHashCode;
        mNext = mHeads.poll();
        mSegmentAddress = mNext;
        mFirst = true;
        return true;
    }

    /**
     * @return true if the key of theElement, of the given hashes, is held in memory
     */
    public boolean containsKey(int theHashCode, int thePartitionHashCode, ByteReader theElement) {
        MemoryBlock aBlock = chainStart(thePartitionHashCode);
        while (aBlock != null) {
            mOpenAddressingTable.initOpenAddressing(aBlock);
            // Stops at the first block of the chain that holds the key, with the same found test
            // as seekKey.
            if (mOpenAddressingTable.getSlotsCount() > 0 && mOpenAddressingTable.searchSlot(theElement, theHashCode) <= 0) {
                return true;
            }
            final int aNext = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
            aBlock = aNext < 0 ? null : mOverFlowPartitionsArea.getMemoryBlock(aNext);
        }
        return false;
    }
}
