/*
 * Tests a set of longs across its branches: a pool with no blocks, where every value goes to disk;
 * a pool large enough that values only overflow into more blocks in memory; the refusal of zero;
 * and reset. set() builds a context with 64-byte blocks in the temporary directory and creates the
 * set before returning it. Both sets are used in the order put, start, contains, stop, and the
 * directory listing shows whether anything was spilled.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.OperationTracker;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The branches of a set of longs: no memory for any partition (every value straight to disk),
 * partitions that overflow into more blocks, zero refused, reset.
 */
class LongHashSetImplTest {

    @TempDir
    File mDir;

    private LongHashSet set(int theBlocks) {
        // The pool holds theBlocks blocks of 64 bytes, and set(0) gives an empty pool.
        final MemoryContext aContext = new MemoryContext(MemoryPoolMonitor.create(theBlocks * MemoryBlock.computeTotalBlockSize(64), 0), 64, false, mDir, 0, 0, 1, false);
        final LongHashSet aSet = new LongHashSetImpl(64, aContext, 0, OperationTracker.DEFAULT);
        aSet.createLongHashSet();
        return aSet;
    }

    @Test
    void diskOnlyOverflowZeroAndReset() throws IOException {
        // no block at all: each value goes to the sorted spill file, duplicates are still refused
        final LongHashSet aDiskOnly = set(0);
        assertTrue(aDiskOnly.putIfAbsent(30));
        assertTrue(aDiskOnly.putIfAbsent(-10));
        assertTrue(aDiskOnly.putIfAbsent(20));
        // The duplicate is refused even though 30 is held only on disk.
        assertFalse(aDiskOnly.putIfAbsent(30));
        aDiskOnly.start();
        assertTrue(aDiskOnly.contains(-10));
        assertTrue(aDiskOnly.contains(20));
        assertFalse(aDiskOnly.contains(25));
        aDiskOnly.stop();
        aDiskOnly.dispose();

        // one partition and plenty of memory: 100 values fill several overflow blocks, no spill
        final LongHashSet aOverflowing = set(64);
        // -50 to 50 without 0 makes 100 values.
        for (long i = -50; i <= 50; i++) {
            if (i != 0) {
                aOverflowing.put(i);
            }
        }
        // An empty directory shows that nothing spilled.
        assertEquals(0, Objects.requireNonNull(mDir.list()).length);
        aOverflowing.start();
        assertTrue(aOverflowing.contains(-50));
        assertTrue(aOverflowing.contains(50));
        assertFalse(aOverflowing.contains(51));
        aOverflowing.stop();

        assertThrows(IllegalArgumentException.class, () -> aOverflowing.put(0));

        // After reset, 50 is gone and a putIfAbsent of it counts as new again.
        aOverflowing.reset();
        aOverflowing.start();
        assertFalse(aOverflowing.contains(50));
        aOverflowing.stop();
        assertTrue(aOverflowing.putIfAbsent(50));
        aOverflowing.dispose();
        // After dispose, no spill file is left in the directory.
        assertEquals(0, Objects.requireNonNull(mDir.list()).length);
    }
}
