/*
 * Keeps a set of longs in memory blocks split into a power-of-two number of partitions, each a
 * chain of open-addressing tables: a primary block in the partitions area, then overflow blocks
 * linked through an int in each header. initContext hashes a value to pick its partition and
 * points the one shared table at the chain's last block. Expansion checks, allocatePartition and
 * addOverflowBlock then act on that context, so initContext must come first for each value.
 * containsInMemory scans the whole chain and leaves the table on the tail again. clearMemory drops
 * the overflow blocks and resets the primary ones.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.LongOpenAddressingTable;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.LongMemoryHashTape;

import java.util.function.Consumer;

/**
 * Partitions of a set of longs. The partition of a value comes from the high bits of its hash, the
 * slot in a table from the low bits.
 */
public final class LongMemoryHashTapeImpl implements LongMemoryHashTape {

    private final PartitionsArea mPartitionsArea;
    private final MemoryBlockAddressArea mOverFlowPartitionsArea;
    private final MemoryContext mMemoryContext;
    /**
     * One table object is reused for every block; which block it reads depends on the last
     * initOpenAddressing or setMemoryAccessor call.
     */
    private final LongOpenAddressingTable mOpenAddressingTable;
    /**
     * Applied to the area by createTape, or replaced by calculateDefaultPartitionCount.
     */
    private int mPartitionCount;
    /**
     * Partition of the value passed to initContext; allocatePartition creates the block under this
     * id.
     */
    private int mPartitionId;
    /**
     * Primary block of that partition, null until one is allocated.
     */
    private MemoryBlock mPartition;

    public LongMemoryHashTapeImpl(PartitionsArea thePartitionsArea, MemoryContext theMemoryContext, int thePartitionCount,
                                  MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mPartitionsArea = thePartitionsArea;
        mOverFlowPartitionsArea = thePartitionsArea.getOverFlowPartitionsArea();
        mMemoryContext = theMemoryContext;
        // At least one partition, so the mask count - 1 used in initContext is never negative.
        mPartitionCount = Math.max(1, thePartitionCount);
        mOpenAddressingTable = new LongOpenAddressingTable(theMemoryContext.getBlockSize());
    }

    @Override
    public void createTape() {
        mPartitionsArea.setPartitionsCount(mPartitionCount);
    }

    @Override
    public void calculateDefaultPartitionCount(int theEstimatedKeysCount) {
        // The count only changes while the area holds nothing, since a new count changes the mask
        // and would send lookups of stored values to other partitions.
        if (mPartitionsArea.isEmpty()) {
            // Keys are 8-byte longs.
            mPartitionCount = HashTableUtil.calculatePartitionCount(mMemoryContext, theEstimatedKeysCount, Long.BYTES);
            mPartitionsArea.setPartitionsCount(mPartitionCount);
        }
    }

    @Override
    public void initContext(long theValue) {
        // The high 32 bits of the mixed hash pick the partition by masking with count - 1, which
        // needs a power-of-two count: with 4 partitions and high bits ending in binary 111, the id
        // is 7 & 3 = 3.
        mPartitionId = (int) (LongOpenAddressingTable.mix(theValue) >>> 32) & (mPartitionsArea.getPartitionsCount() - 1);
        mPartition = mPartitionsArea.getPartition(mPartitionId);
        // With no partition yet the table is left where it was; getPartition then returns null,
        // which leads resizeHashTable to allocate one.
        if (mPartition != null) {
            // Inserts go to the tail, so the table is set over the chain's last block.
            mOpenAddressingTable.initOpenAddressing(lastBlock());
        }
    }

    /**
     * @return the last block of the partition's chain
     */
    private MemoryBlock lastBlock() {
        // Needs mPartition non-null. A negative next id ends the chain; other ids index blocks of
        // the overflow area.
        MemoryBlock aBlock = mPartition;
        int aNext = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
        while (aNext >= 0) {
            aBlock = mOverFlowPartitionsArea.getMemoryBlock(aNext);
            aNext = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
        }
        return aBlock;
    }

    @Override
    public MemoryBlock getPartition() {
        return mPartition;
    }

    @Override
    public LongOpenAddressingTable getInitiatedOpenAddressingTable() {
        return mOpenAddressingTable;
    }

    @Override
    public boolean checkExpansionThreshold() {
        // Without a partition the table was not set over this value's chain, so its threshold is
        // not consulted.
        return mPartition != null && mOpenAddressingTable.checkExpansionThreshold();
    }

    @Override
    public boolean allocatePartition() {
        // A null block means the memory budget gave none; the context then stays unchanged.
        final MemoryBlock aBlock = mPartitionsArea.addPartition(mPartitionId);
        if (aBlock == null) {
            return false;
        }
        mPartition = aBlock;
        // The table is moved to the new block and switchToNew is run on it, the same pair
        // clearMemory uses to reset a partition.
        mOpenAddressingTable.setMemoryAccessor(aBlock);
        mOpenAddressingTable.switchToNew();
        return true;
    }

    @Override
    public boolean addOverflowBlock() {
        // The tail is found before the new block is taken, so its header can receive the new id.
        final MemoryBlock aLast = lastBlock();
        final int aId = mPartitionsArea.addOverflowBlock();
        // On failure nothing was linked, so the chain is as before.
        if (aId < 0) {
            return false;
        }
        // Linking only after allocation succeeded keeps the chain free of ids with no block; the
        // new block becomes the tail that lastBlock will find.
        aLast.getHeader().putInt(PartitionsArea.NEXT_OVERFLOW_OFFSET, aId);
        mOpenAddressingTable.setMemoryAccessor(mOverFlowPartitionsArea.getMemoryBlock(aId));
        mOpenAddressingTable.switchToNew();
        return true;
    }

    @Override
    public boolean containsInMemory(long theValue) {
        if (mPartition == null) {
            return false;
        }
        MemoryBlock aBlock = mPartition;
        while (true) {
            // Each block is a table of its own, so every block of the chain is probed, starting
            // from the head.
            mOpenAddressingTable.initOpenAddressing(aBlock);
            if (mOpenAddressingTable.contains(theValue)) {
                // A hit moves the table back to the tail, where the loop also ends on a miss, so
                // after either result the table is where initContext left it.
                mOpenAddressingTable.initOpenAddressing(lastBlock());
                return true;
            }
            final int aNext = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
            if (aNext < 0) {
                return false;
            }
            aBlock = mOverFlowPartitionsArea.getMemoryBlock(aNext);
        }
    }

    @Override
    public void forEachBlock(Consumer<MemoryBlock> theConsumer) {
        // Primary partitions come first, then all overflow blocks by id, not grouped by chain.
        for (MemoryBlock aBlock : mPartitionsArea) {
            theConsumer.accept(aBlock);
        }
        for (int i = 0; i < mOverFlowPartitionsArea.getMemoryBlocksCount(); i++) {
            theConsumer.accept(mOverFlowPartitionsArea.getMemoryBlock(i));
        }
    }

    @Override
    public void clearMemory() {
        // Overflow blocks are released before the primary ones are reset, so only primary
        // partitions remain.
        mPartitionsArea.releaseOverflowBlocks();
        for (MemoryBlock aBlock : mPartitionsArea) {
            mOpenAddressingTable.setMemoryAccessor(aBlock);
            mOpenAddressingTable.switchToNew();
        }
        // The context is dropped; initContext must be called again before the next value.
        mPartition = null;
    }

    @Override
    public PartitionsArea getTapeArea() {
        return mPartitionsArea;
    }
}
