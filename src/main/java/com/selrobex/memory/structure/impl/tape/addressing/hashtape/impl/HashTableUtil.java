/*
 * Sizes a hash tape from an estimated key count and the memory pool, and grows a tape when the
 * value set by its context has no room. calculatePartitionCount applies while the tape is still
 * empty. resizeHashTable relies on the tape's initContext having already picked the value's
 * partition.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.LongMemoryHashTape;
import com.selrobex.memory.util.Utilities;

/**
 * Sizing and growth of hash tapes.
 */
public final class HashTableUtil {

    /**
     * The most partitions a tape is given.
     */
    private static final int MAX_PARTITIONS = 1024;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private HashTableUtil() {
    }

    /**
     * @return a power of two of partitions whose blocks hold theEstimatedKeysCount keys of
     * theKeySize bytes at three quarters of their capacity, no more than the pool's blocks; 1 when
     * the count is unknown (not positive)
     */
    public static int calculatePartitionCount(MemoryContext theMemoryContext, int theEstimatedKeysCount, int theKeySize) {
        if (theEstimatedKeysCount <= 0) {
            return 1;
        }
        // The count is widened to long before multiplying, so count times key size cannot overflow
        // int; scaling by 4/3 leaves a quarter of the blocks free. For 1000 eight-byte keys: 8000
        // * 4 / 3 = 10666 bytes.
        final long aBytes = (long) theEstimatedKeysCount * theKeySize * 4 / 3;
        // Ceiling division into blocks: with 4096-byte blocks, 10666 bytes need 3. The floor of 1
        // covers a zero key size.
        final long aBlocks = Math.max(1, (aBytes + theMemoryContext.getBlockSize() - 1) / theMemoryContext.getBlockSize());
        // How many whole blocks, header included, fit in the pool's total; at least 1, so a pool
        // smaller than one block still yields a partition.
        final long aPoolBlocks = Math.max(1, theMemoryContext.getMemoryBlockPool().getTotal() / MemoryBlock.computeTotalBlockSize(theMemoryContext.getBlockSize()));
        final long aCount = Math.min(Math.min(aBlocks, aPoolBlocks), MAX_PARTITIONS);
        final long aPowerOfTwo = Utilities.ceilingNextPowerOfTwo(aCount);
        // The count is brought down to a power of two, as the tape masks the hash with count - 1:
        // a count of 3 rounds up to 4, which exceeds 3, so 2 is returned; a count of 4 is kept.
        return (int) (aPowerOfTwo > aCount ? aPowerOfTwo >> 1 : aPowerOfTwo);
    }

    /**
     * Makes room for the value the tape's context was set to: a block for its partition if it has
     * none, else an overflow block.
     *
     * @return false when no memory is left
     */
    public static boolean resizeHashTable(PartitionsArea thePartitionsArea, MemoryBlockChain thePartitionsChain, LongMemoryHashTape theMemoryHashTape) {
        // A null partition means the value's partition was never allocated, so its first block is
        // taken; otherwise the chain gets one more block at its tail. Either call leaves the
        // tape's table set over the new block.
        return theMemoryHashTape.getPartition() == null ? theMemoryHashTape.allocatePartition() : theMemoryHashTape.addOverflowBlock();
    }
}
