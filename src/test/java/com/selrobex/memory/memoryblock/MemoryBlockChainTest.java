/*
 * Tests the memory pool, thread-local block reservations and DefaultMemoryBlockChain against
 * budgets counted in 64-byte blocks. Each test builds a MemoryContext whose pool holds an exact
 * number of blocks, drives the pool or a chain through acquire, spill and release steps, and
 * checks that the used byte counts come back to zero before the context is disposed. The Budget
 * tracker lets a test cap a chain below the pool's own limit.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.structure.OperationTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The budget rules of block chains: the pool's size, the tracker's refusal, and what a chain gives
 * back after a spill or a release.
 */
class MemoryBlockChainTest {

    @TempDir
    File mDir;

    /**
     * The pool budget is theBlocks times the total size of one 64-byte block, so the pool hands
     * out exactly theBlocks blocks; theMinBlocksAfterSpill is the floor a chain keeps after a
     * spill, as the arithmetic in the second test shows.
     */
    private MemoryContext context(int theBlocks, int theMinBlocksAfterSpill) {
        return new MemoryContext(MemoryPoolMonitor.create(theBlocks * MemoryBlock.computeTotalBlockSize(64), 0), 64, false, mDir, 0, 0,
                                 theMinBlocksAfterSpill, false);
    }

    /**
     * Grants bytes while the running total stays within mLimit and refuses otherwise, leaving
     * mUsed unchanged on a refusal; releases subtract, so a chain that gives back all it took
     * brings mUsed to zero.
     */
    private static final class Budget implements OperationTracker {
        long mLimit;
        long mUsed;

        Budget(long theLimit) {
            mLimit = theLimit;
        }

        @Override
        public boolean onAcquiringMemory(long theBytes) {
            if (mUsed + theBytes > mLimit) {
                return false;
            }
            mUsed += theBytes;
            return true;
        }

        @Override
        public void onMemoryReleased(long theBytes) {
            mUsed -= theBytes;
        }
    }

    @Test
    void poolAndTrackerBudgets() {
        // the pool hands out at most its budget, and takes released blocks back for reuse
        final MemoryContext aContext = context(3, 1);
        final MemoryBlockPool aPool = aContext.getMemoryBlockPool();
        final List<MemoryBlock> aBlocks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            aBlocks.add(assertNotNullBlock(aPool.getNextMemoryBlock()));
        }
        // A fourth request, with all three blocks out, returns null rather than throwing.
        assertNull(aPool.getNextMemoryBlock());
        assertEquals(0, aPool.getAvailableMemory());
        // A marker goes into the header before release so the check below can see the header was
        // cleared when the block was handed out again.
        aBlocks.get(0).getHeader().putLong(0, 42L);
        aPool.releaseMemoryBlock(aBlocks.get(0));
        final MemoryBlock aReused = aPool.getNextMemoryBlock();
        // The pool hands back the very block just released.
        assertEquals(aBlocks.get(0), aReused);
        assertEquals(0L, aReused.getHeader().getLong(0), "a reused block starts with a clean header");
        aBlocks.forEach(aPool::releaseMemoryBlock);
        assertEquals(0, aPool.getUsed());

        // blocks set aside for a thread count as used, go to that thread first, and come back
        aContext.allocateLocalBlocks(2);
        assertEquals(2, aContext.getThreadLocalBlocks());
        assertEquals(2 * MemoryBlock.computeTotalBlockSize(64), aPool.getUsed());
        // Served from the thread's reserve: the reserved count drops to one while used bytes stay
        // the same, because the block was already counted when reserved.
        final MemoryBlock aLocal = aPool.getNextMemoryBlock();
        assertEquals(1, aContext.getThreadLocalBlocks());
        assertEquals(2 * MemoryBlock.computeTotalBlockSize(64), aPool.getUsed());
        aPool.releaseMemoryBlock(aLocal);
        // Both the handed-out block and the one still in reserve must be returned before used
        // reaches zero.
        aContext.releaseLocalBlocks();
        assertEquals(0, aContext.getThreadLocalBlocks());
        assertEquals(0, aPool.getUsed());

        // a tracker that refuses stops the chain before the pool is exhausted, and stays balanced
        final Budget aBudget = new Budget(2 * MemoryBlock.computeTotalBlockSize(64));
        final DefaultMemoryBlockChain aChain = new MemoryBlockChainFactory(aContext, aBudget).createMemoryBlockChain();
        assertTrue(aChain.acquireNext());
        assertTrue(aChain.acquireNext());
        assertFalse(aChain.acquireNext());
        assertEquals(2, aChain.size());
        assertEquals(2 * MemoryBlock.computeTotalBlockSize(64), aBudget.mUsed);
        // Disposing the chain reports every byte back to the tracker and returns its blocks to the
        // pool.
        aChain.dispose();
        assertEquals(0, aBudget.mUsed);
        assertEquals(0, aPool.getUsed());
        aContext.dispose();
    }

    private static MemoryBlock assertNotNullBlock(MemoryBlock theBlock) {
        assertNotNull(theBlock);
        return theBlock;
    }

    @Test
    void chainReleasesAfterSpillAndOnRequest() {
        final MemoryContext aContext = context(20, 3);
        final DefaultMemoryBlockChain aChain = new MemoryBlockChainFactory(aContext, OperationTracker.DEFAULT).createMemoryBlockChain();
        // Ten of the pool's twenty blocks go to the chain, so the spill resets have blocks to give
        // up.
        for (int i = 0; i < 10; i++) {
            assertTrue(aChain.acquireNext());
        }
        // Nonzero element count and block offset, so the reset can be seen to zero them.
        aChain.setMemoryElementsCount(7);
        aChain.setCurrentBlockOffset(12);

        // at most half the blocks go, never below the minimum: min(10 / 2, 10 - 3) = 5
        aChain.resetMemoryAfterSpill(true);
        assertEquals(5, aChain.size());
        assertEquals(0, aChain.getMemoryElementsCount());
        assertEquals(0, aChain.currentIndex());
        assertEquals(0, aChain.currentBlockOffset());
        // Second spill: min(5 / 2, 5 - 3) = min(2, 2) = 2 blocks released, leaving 3.
        aChain.resetMemoryAfterSpill(true);
        assertEquals(3, aChain.size());
        // At three blocks the chain sits at its floor: min(3 / 2, 3 - 3) = 0, so nothing more is
        // released.
        aChain.resetMemoryAfterSpill(false);
        assertEquals(3, aChain.size());

        // unused blocks beyond the actual ones plus one are released
        aChain.setActualBlocksCount(1);
        aChain.releaseUnusedBlocks();
        assertEquals(2, aChain.size());
        assertEquals(2 * MemoryBlock.computeTotalBlockSize(64), aContext.getMemoryBlockPool().getUsed());

        // blocks below 32 bytes and block sizes that are no power of two are rejected
        assertThrows(IllegalArgumentException.class, () -> new HeapMemoryBlock(16));
        assertThrows(IllegalArgumentException.class, () -> new MemoryContext(MemoryPoolMonitor.create(1024, 0), 96, false, mDir, 0, 0, 1, false));
        aChain.dispose();
        aContext.dispose();
    }
}
