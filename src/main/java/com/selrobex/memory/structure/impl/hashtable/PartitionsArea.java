/*
 * Maps partition ids to memory blocks of the area's chain through an int array, giving each
 * partition a block only when asked. Overflow blocks come from a second chain, and their ids are
 * positions in it. Each new partition or overflow block starts with -1 at NEXT_OVERFLOW_OFFSET, so
 * a partition's overflow list can be followed through the headers until it reaches -1. The
 * partition count must be set before addPartition, because addPartition writes into the index
 * array without a bounds check.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.structure.impl.tape.BaseBlockArea;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;

import java.util.Arrays;

/**
 * The partitions of a hash tape: one memory block per partition, taken when the partition gets
 * its first key, and an area of overflow blocks for partitions that outgrow their block. The
 * header int at offset 32 of a partition or overflow block is the id of the next overflow block of
 * that partition, -1 for none. The area's block chain also carries the tape's counters and its
 * spill file.
 */
public final class PartitionsArea extends BaseBlockArea {

    /**
     * Header offset of the id of the next overflow block.
     */
    public static final long NEXT_OVERFLOW_OFFSET = 32L;

    /**
     * A chain of its own, so overflow ids count from 0 apart from the partition blocks.
     */
    private final MemoryBlockAddressArea mOverFlowPartitionsArea;
    /**
     * For each partition, the index of its block in the chain, -1 while it has none.
     */
    private int[] mPartitionIndexes = new int[0];

    public PartitionsArea(MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theMemoryBlockChainFactory);
        mOverFlowPartitionsArea = new MemoryBlockAddressArea(theMemoryBlockChainFactory);
    }

    public MemoryBlockAddressArea getOverFlowPartitionsArea() {
        return mOverFlowPartitionsArea;
    }

    public int getPartitionsCount() {
        return mPartitionIndexes.length;
    }

    /**
     * Sets the number of partitions; only while no partition has a block.
     */
    public void setPartitionsCount(int thePartitionsCount) {
        // isEmpty comes from the base area. Resizing while blocks are mapped would lose the link
        // from partition ids to their blocks.
        if (!isEmpty()) {
            throw new IllegalStateException("Partitions are in use");
        }
        // The new array holds no mapping, so every partition reads as blockless until
        // addPartition.
        mPartitionIndexes = new int[thePartitionsCount];
        Arrays.fill(mPartitionIndexes, -1);
    }

    /**
     * @return the block of the partition, null while it has none
     */
    public MemoryBlock getPartition(int thePartitionId) {
        // A negative or too-large id gives null rather than an exception, just as a partition
        // without a block does.
        if (thePartitionId < 0 || thePartitionId >= mPartitionIndexes.length) {
            return null;
        }
        final int aIndex = mPartitionIndexes[thePartitionId];
        return aIndex < 0 ? null : mMemoryBlockChain.get(aIndex);
    }

    /**
     * Takes a block for the partition.
     *
     * @return the block, null when no memory is left
     */
    public MemoryBlock addPartition(int thePartitionId) {
        final MemoryBlockChain aChain = mMemoryBlockChain;
        // The cursor is saved so that a failed acquire leaves the chain where it was.
        final int aCurrentIndex = aChain.currentIndex();
        if (!aChain.acquireNext()) {
            aChain.setCurrentBlock(aCurrentIndex);
            return null;
        }
        final MemoryBlock aBlock = aChain.current();
        // The new block is always the last in the chain. For example, with 3 blocks held,
        // partition 7 gets index 3.
        mPartitionIndexes[thePartitionId] = aChain.size() - 1;
        aChain.setActualBlocksCount(aChain.size());
        // A fresh partition has no overflow block linked yet.
        aBlock.getHeader().putInt(NEXT_OVERFLOW_OFFSET, -1);
        return aBlock;
    }

    /**
     * Takes an overflow block.
     *
     * @return its id, -1 when no memory is left
     */
    public int addOverflowBlock() {
        final MemoryBlockChain aChain = mOverFlowPartitionsArea.get();
        if (!aChain.acquireNext()) {
            return -1;
        }
        // Unlike addPartition, no partition is recorded here. The caller links the id into a
        // header itself.
        aChain.current().getHeader().putInt(NEXT_OVERFLOW_OFFSET, -1);
        aChain.setActualBlocksCount(aChain.size());
        // The first overflow block gets id 0, the second 1, and so on.
        return aChain.size() - 1;
    }

    /**
     * Takes an overflow block.
     *
     * @return the block, null when no memory is left; its id is the area's block count minus one
     */
    public MemoryBlock addOverflowPartition() {
        final int aId = addOverflowBlock();
        return aId < 0 ? null : mOverFlowPartitionsArea.getMemoryBlock(aId);
    }

    /**
     * Gives the overflow blocks back and unlinks them from the partitions.
     */
    public void releaseOverflowBlocks() {
        mOverFlowPartitionsArea.disposeMemory();
        for (MemoryBlock aPartition : this) {
            // This runs after disposal so that no partition header still names a freed overflow
            // id.
            aPartition.getHeader().putInt(NEXT_OVERFLOW_OFFSET, -1);
        }
    }

    /**
     * Gives all the blocks back; the partition count, the counters and the spill file stay.
     */
    public void reset() {
        mOverFlowPartitionsArea.disposeMemory();
        // The chain is chopped until empty, so every partition block is given back.
        while (!mMemoryBlockChain.isEmpty()) {
            mMemoryBlockChain.chop();
        }
        mMemoryBlockChain.setActualBlocksCount(0);
        mMemoryBlockChain.setCurrentBlock(0);
        // With all indexes at -1, getPartition returns null for every id, while the array length,
        // and so the partition count, stays the same.
        Arrays.fill(mPartitionIndexes, -1);
    }

    @Override
    public void dispose() {
        // Disposes both chains through AutoCloser, then unmaps every partition.
        AutoCloser.close(super::dispose, mOverFlowPartitionsArea::dispose);
        Arrays.fill(mPartitionIndexes, -1);
    }
}
