/*
 * Manages the in-memory partitions of a byte-keyed hash table. initContext hashes a key twice,
 * maps the partition hash to a partition, and loads that partition's block into the context and
 * into the single shared open-addressing table; the getters, checkExpansionThreshold and resize
 * then work on that partition. resize either takes a first block for the partition, or copies the
 * full partition block into a new overflow block placed at the head of the partition's overflow
 * chain. The hash comparator is built over the data area and the default comparator, and
 * setComparator keeps both in step.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.DataAreaAccessor;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * Partitions of the keys of a hash table of byte elements. A key's partition comes from its
 * partition hash, its slot from its hash. New keys go to the partition block; when it is full its
 * keys move to an overflow block chained from the partition (header int at 32), and the
 * partition block starts empty again. A key's values are a list in the data area, linked through
 * their tails (see {@link DefaultHashTableTapeElementInput}); the head's tail also holds the last
 * value and the count.
 */
public final class ConventionalMemoryHashTapeImpl implements ConventionalMemoryHashTape, Disposable {

    /**
     * Bytes a key takes in memory on average, for sizing the partitions: element and slot.
     */
    private static final int ESTIMATED_KEY_SIZE = 48;

    private final PartitionsArea mPartitionsArea;
    private final MemoryBlockAddressArea mOverFlowPartitionsArea;
    private final MemoryContext mMemoryContext;
    private final DataAreaAccessor mDataArea;
    private final HashComparator mHashComparator;
    /**
     * One table object for all partitions; methods point it at the block they need before use, so
     * its state belongs to the last block set.
     */
    private final DefaultOpenAddressingTable mOpenAddressingTable;
    /**
     * Holds the current key, its hashes, and its partition id and block, from initContext until
     * the calls that follow.
     */
    private final ConventionalHashTableContext<MemoryBlock, MemoryBlock> mHashTableContext = new ConventionalHashTableContext<>();
    private Comparator mDefaultComparator;
    private int mPartitionCount;
    /**
     * DUMMY_INDEX until the first initContext.
     */
    private int mPartitionId = Utilities.DUMMY_INDEX;

    public ConventionalMemoryHashTapeImpl(PartitionsArea thePartitionsArea, MemoryContext theMemoryContext, int thePartitionCount,
                                          Comparator theDefaultComparator, DataAreaAccessor theDataArea,
                                          MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mPartitionsArea = thePartitionsArea;
        mOverFlowPartitionsArea = thePartitionsArea.getOverFlowPartitionsArea();
        mMemoryContext = theMemoryContext;
        mDataArea = theDataArea;
        mDefaultComparator = theDefaultComparator;
        // A count of 0 or less is raised to 1.
        mPartitionCount = Math.max(1, thePartitionCount);
        mHashComparator = new HashComparator(theMemoryContext, theDataArea, theDefaultComparator);
        mOpenAddressingTable = new DefaultOpenAddressingTable(mHashComparator, theMemoryContext.getBlockSize());
    }

    public void createTape() {
        // The count is set only while no partition block exists, so it never changes under blocks
        // already laid out.
        if (mPartitionsArea.isEmpty()) {
            mPartitionsArea.setPartitionsCount(mPartitionCount);
        }
    }

    public void calculateDefaultPartitionCount(int theEstimatedKeysCount) {
        if (mPartitionsArea.isEmpty()) {
            // Same guard as createTape: the estimate is applied only if nothing is allocated yet;
            // otherwise mPartitionCount stays as it was.
            mPartitionCount = HashTableUtil.calculatePartitionCount(mMemoryContext, theEstimatedKeysCount, ESTIMATED_KEY_SIZE);
            mPartitionsArea.setPartitionsCount(mPartitionCount);
        }
    }

    @Override
    public void initContext(ByteReader theReader) {
        // Each hash reads the reader from its current position, so it is rewound before each hash
        // and once more after, leaving it at the start for later comparisons.
        Utilities.resetByteReader(theReader);
        final int aHashCode = mDefaultComparator.getHasher().hash(theReader);
        Utilities.resetByteReader(theReader);
        final int aPartitionHashCode = mDefaultComparator.getPartitionHasher().hash(theReader);
        Utilities.resetByteReader(theReader);
        mPartitionId = partitionOf(aPartitionHashCode);
        final MemoryBlock aPartition = mPartitionsArea.getPartition(mPartitionId);
        mHashTableContext.set(theReader, aHashCode, aPartitionHashCode, mPartitionId, aPartition);
        mOpenAddressingTable.setPartitionHashCode(aPartitionHashCode);
        // A partition without a block has no table yet; the table is initialised only on an
        // existing block, and resize takes one later.
        if (aPartition != null) {
            mOpenAddressingTable.initOpenAddressing(aPartition);
        }
    }

    /**
     * @return the partition of a partition hash code
     */
    public int partitionOf(int thePartitionHashCode) {
        // Masking with the count minus one relies on a power-of-two count: with 8 partitions the
        // mask is 7, and partition hash 43 gives 43 & 7 = 3.
        return thePartitionHashCode & (mPartitionsArea.getPartitionsCount() - 1);
    }

    @Override
    public int getHashCode() {
        return mHashTableContext.getHashCode();
    }

    @Override
    public int getPartitionHashCode() {
        return mHashTableContext.getPartitionHashCode();
    }

    @Override
    public MemoryBlock getPartition() {
        return mHashTableContext.getPartition();
    }

    @Override
    public ConventionalOpenAddressingTable<MemoryBlock> getInitiatedOpenAddressingTable() {
        // Re-pointed on every call, since other calls may have moved the shared table to another
        // block; with no partition, the table is returned as last set.
        if (getPartition() != null) {
            mOpenAddressingTable.setMemoryAccessor(getPartition());
        }
        return mOpenAddressingTable;
    }

    @Override
    public ConventionalOpenAddressingTable<MemoryBlock> getOpenAddressingTable() {
        return mOpenAddressingTable;
    }

    @Override
    public boolean checkExpansionThreshold() {
        // No partition reads as no room, which sends the caller to resize and so to allocating the
        // partition block.
        return getPartition() != null && getInitiatedOpenAddressingTable().checkExpansionThreshold();
    }

    @Override
    public boolean resize() {
        final MemoryBlock aPartition = getPartition();
        if (aPartition == null) {
            // First use of the partition: a new block is taken, an empty table is set up on it,
            // and the context is updated so later calls see the block.
            final MemoryBlock aBlock = mPartitionsArea.addPartition(mPartitionId);
            if (aBlock == null) {
                return false;
            }
            mOpenAddressingTable.setMemoryAccessor(aBlock);
            mOpenAddressingTable.switchToNew();
            mHashTableContext.setPartition(aBlock);
            return true;
        }
        // The partition already has a block, so its content moves to a new overflow block instead.
        final MemoryBlock aOverflow = mPartitionsArea.addOverflowPartition();
        if (aOverflow == null) {
            return false;
        }
        // The new overflow is taken to be the last block of the overflow area, so its id is the
        // block count minus one.
        final int aOverflowId = mOverFlowPartitionsArea.getMemoryBlocksCount() - 1;
        // the overflow block takes the partition's keys and becomes the first of its overflow blocks
        aOverflow.copyFromMemoryBlock(aPartition, 0, 0, mMemoryContext.getBlockSize());
        // Besides the data, the first 8 header bytes and the int at 36 are copied, and the
        // overflow inherits the partition's old overflow link.
        aOverflow.getHeader().copyFromByteArray(headerOf(aPartition), 0, 0, Long.BYTES);
        aOverflow.getHeader().putInt(36L, aPartition.getHeader().getInt(36L));
        aOverflow.getHeader().putInt(PartitionsArea.NEXT_OVERFLOW_OFFSET, aPartition.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET));
        // The partition now links to the newest overflow, giving a newest-first chain. Starting
        // from link -1, as resetPartition leaves it, the first overflow gets id 0 and link -1, the
        // second gets id 1 and link 0, and the partition points at 1.
        aPartition.getHeader().putInt(PartitionsArea.NEXT_OVERFLOW_OFFSET, aOverflowId);
        mOpenAddressingTable.setMemoryAccessor(aPartition);
        // The partition block gets a fresh empty table and takes new keys from here on; the
        // context still points at it.
        mOpenAddressingTable.switchToNew();
        return true;
    }

    private static byte[] headerOf(MemoryBlock theBlock) {
        // Copies the first 8 header bytes into a new array.
        final byte[] aBytes = new byte[Long.BYTES];
        theBlock.getHeader().copyToByteArray(0, aBytes, 0, Long.BYTES);
        return aBytes;
    }

    /**
     * Links the value at theSegmentAddress after the last value of the key in the slot at
     * theSegmentCellAddress of the block.
     *
     * @return the address of the count in the head value's tail
     */
    public long mergeElements(long theSegmentAddress, MemoryBlock theAddressBlock, long theSegmentCellAddress, long theElementLength) {
        // The slot holds the head value's address. A value starts with its length as a long, so
        // its tail starts at address + 8 + length - tail size; a head at 1000 with length 40 has
        // its tail at 1048 - HEAD_TAIL_SIZE.
        final long aHead = theAddressBlock.getLong(theSegmentCellAddress);
        final long aHeadTail = aHead + Long.BYTES + mDataArea.readLong(aHead) - DefaultHashTableTapeElementInput.HEAD_TAIL_SIZE;
        final long aLast = mDataArea.readLong(aHeadTail + Long.BYTES);
        // The head tail's second long is the last value. While the head is still the last value,
        // its own tail's first long is the link to fill; otherwise the last value's tail is used.
        final long aLastNext = aLast == aHead
                               ? aHeadTail
                               : aLast + Long.BYTES + mDataArea.readLong(aLast) - DefaultHashTableTapeElementInput.VALUE_TAIL_SIZE;
        // The new value is chained after the last one, then recorded as the new last.
        mDataArea.writeLong(aLastNext, theSegmentAddress);
        mDataArea.writeLong(aHeadTail + Long.BYTES, theSegmentAddress);
        // Third long of the head tail, the count; it is returned here, not changed.
        return aHeadTail + 2L * Long.BYTES;
    }

    /**
     * Stores the key's partition hash code in the slot with the cell address.
     */
    public void updatePartitionHashCode(MemoryBlock theAddressBlock, int theHashCodeCellAddress) {
        // The sign of the cell address is dropped, and the hash goes in the int after it: a cell
        // of -20 or 20 both write at 24.
        theAddressBlock.putInt(Math.abs(theHashCodeCellAddress) + Integer.BYTES, getPartitionHashCode());
    }

    public void setUniquenessMode(boolean theUniquenessMode) {
        mHashComparator.setUniquenessMode(theUniquenessMode);
    }

    public void setComparator(Comparator theComparator) {
        mDefaultComparator = theComparator;
        // Both are set together, so the hash comparator uses the same comparator as the hashing in
        // initContext.
        mHashComparator.setComparator(theComparator);
    }

    @Override
    public Comparator getDefaultComparator() {
        return mDefaultComparator;
    }

    @Override
    public HashComparator getHashComparator() {
        return mHashComparator;
    }

    @Override
    public Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier() {
        // The data area itself serves as the chain supplier.
        return mDataArea;
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    @Override
    public PartitionsArea getTapeArea() {
        return mPartitionsArea;
    }

    @Override
    public MemoryBlockAddressArea getOverFlowPartitionsArea() {
        return mOverFlowPartitionsArea;
    }

    @Override
    public ConventionalHashTableContext getHashTableContext() {
        return mHashTableContext;
    }

    @Override
    public void restoreHashTableContext() {
        // Recomputes the partition from the stored partition hash and reloads its block from the
        // area, replacing whatever block the context held.
        mPartitionId = partitionOf(mHashTableContext.getPartitionHashCode());
        mHashTableContext.setPartitionId(mPartitionId);
        mHashTableContext.setPartition(mPartitionsArea.getPartition(mPartitionId));
    }

    @Override
    public int getPartitionId() {
        return mPartitionId;
    }

    @Override
    public MemoryBlock getPartition(int thePartitionId) {
        return mPartitionsArea.getPartition(thePartitionId);
    }

    @Override
    public void resetPartition(MemoryBlock thePartition) {
        // Empties the table on the block and sets the overflow link to -1; the overflow blocks
        // themselves are not touched here.
        mOpenAddressingTable.setMemoryAccessor(thePartition);
        mOpenAddressingTable.switchToNew();
        thePartition.getHeader().putInt(PartitionsArea.NEXT_OVERFLOW_OFFSET, -1);
    }

    @Override
    public void resetPartitions() {
        // Overflow blocks go back to the pool first, and every partition's link to them is cleared
        // just after.
        mOverFlowPartitionsArea.disposeMemory();
        for (MemoryBlock aPartition : mPartitionsArea) {
            resetPartition(aPartition);
            // Header longs at 16 and 24 are also zeroed, beyond what resetPartition does.
            aPartition.getHeader().putLong(16L, 0L);
            aPartition.getHeader().putLong(24L, 0L);
        }
        // The payload mark is cleared once, on the shared table.
        mOpenAddressingTable.setPayLoad(-1L);
    }

    @Override
    public void resetPartitionPayLoad(MemoryBlock thePartition) {
        // Clears the shared table's payload mark, as resetPartitions does.
        mOpenAddressingTable.setPayLoad(-1L);
    }

    @Override
    public void dispose() {
        // Only the context is reset; partition and overflow blocks stay with their areas.
        mHashTableContext.reset();
    }
}
