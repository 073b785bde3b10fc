/*
 * Exercises DefaultArrayImpl and LongDequeImpl over a pool of only two 64-byte blocks. A 300-byte
 * element, larger than the whole pool, is appended between two small ones and read back byte for
 * byte in its place; dispose refuses while an iterator is open, and once the iterator is closed
 * the pool is free. The deque's empty behaviour is checked before and after one add and poll.
 */
package com.selrobex.memory.structure.impl.array;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.NativeOrderReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.LongDeque;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.queue.LongDequeImpl;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The edges of the spilling tapes: an element larger than all the memory goes straight to disk; a
 * collection disposed with an iterator still open says so; an empty deque has nothing to give.
 */
class DefaultArrayImplTest {

    @TempDir
    File mDir;

    @Test
    void oversizedElementsOpenIteratorsAndEmptyDeque() throws IOException {
        // Two 64-byte blocks, 128 payload bytes in all, so a 300-byte element cannot fit in
        // memory.
        final MemoryContext aContext = new MemoryContext(MemoryPoolMonitor.create(2 * MemoryBlock.computeTotalBlockSize(64), 0), 64, false, mDir, 0, 0, 1, false);
        final DefaultArrayImpl aArray = new DefaultArrayImpl(64, aContext, OperationTracker.DEFAULT);
        aArray.createArray();
        final byte[] aLarge = new byte[300];
        // Values vary with position, (byte) (i * 7) wrapping past 127, so a misplaced or truncated
        // chunk shows up in the byte-by-byte check.
        for (int i = 0; i < aLarge.length; i++) {
            aLarge[i] = (byte) (i * 7);
        }
        aArray.append(new NativeOrderReader(new byte[] {1, 2, 3}));
        aArray.append(new NativeOrderReader(aLarge));
        aArray.append(new NativeOrderReader(new byte[] {4}));
        assertEquals(3, aArray.getLength());

        // Elements come back in append order with their own lengths, the oversized one between the
        // two small ones.
        final TapeIterator aIterator = aArray.createTapeIterator();
        final int[] aLengths = {3, 300, 1};
        for (int aLength : aLengths) {
            assertTrue(aIterator.hasNext());
            final ByteReader aElement = (ByteReader) aIterator.next();
            assertEquals(aLength, aElement.length());
            if (aLength == 300) {
                for (int i = 0; i < aLength; i++) {
                    assertEquals(aLarge[i], aElement.readByte());
                }
            }
        }
        assertFalse(aIterator.hasNext());
        // dispose throws IllegalStateException while this iterator is still open.
        assertThrows(IllegalStateException.class, aArray::dispose);
        aIterator.close();
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());

        final LongDeque aDeque = new LongDequeImpl(64, aContext, null, OperationTracker.DEFAULT);
        aDeque.createQueue();
        // An empty deque throws NoSuchElementException from poll and peek instead of returning a
        // sentinel value.
        assertThrows(NoSuchElementException.class, aDeque::poll);
        aDeque.add(3);
        // peek leaves the element in place, so size is still one until poll removes it.
        assertEquals(3, aDeque.peek());
        assertEquals(1, aDeque.size());
        assertEquals(3, aDeque.poll());
        assertThrows(NoSuchElementException.class, aDeque::peek);
        aDeque.dispose();
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
    }
}
