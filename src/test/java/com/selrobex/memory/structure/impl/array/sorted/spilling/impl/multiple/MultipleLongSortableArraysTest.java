/*
 * Tests that sortable arrays of elements made of one, two or three longs keep their sort order
 * when the elements sit partly in a memory tape and partly in a spill file. Each test builds a
 * context whose pool holds a few 64-byte blocks, then a block chain factory, a sortable memory
 * tape and the spilling array over that tape. Elements go into the tape directly, and the test
 * calls the array's spill methods itself. Reads go through the array's iterators, which merge the
 * sorted memory with the spill file. Each test ends by disposing the array first and then the tape
 * area.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.DoubleLongSortableMemoryTape;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.LongSortableMemoryTape;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.TripleLongSortableMemoryTape;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sorted arrays of elements of several longs: added under a memory budget of a few blocks,
 * spilled, sorted, looked up by skipping and read back.
 */
class MultipleLongSortableArraysTest {

    /**
     * Pools are sized as a count of blocks times computeTotalBlockSize of this size, so a budget
     * is always a whole number of blocks.
     */
    private static final int BLOCK_SIZE = 64;

    /**
     * JUnit gives each test a fresh directory, and the context writes its spill files there, so
     * files from one test never meet another.
     */
    @TempDir
    File mDir;

    /**
     * The pool holds exactly theBlocks blocks; for example, context(4) is small enough that 60
     * triples overflow the tape several times.
     */
    private MemoryContext context(int theBlocks) {
        return new MemoryContext(MemoryPoolMonitor.create(theBlocks * MemoryBlock.computeTotalBlockSize(BLOCK_SIZE), 0), BLOCK_SIZE, false, mDir, 0, 0, 1, false);
    }

    private static DefaultFileWriter writer(MemoryContext theContext) {
        // The writer takes its maximum file length and sync chunk size from the context, so it
        // spills within the context's limits.
        return new DefaultFileWriter(256, theContext.getMaxSpillingFileLength(), theContext.getSpillingSyncChunkSize());
    }

    private static List<long[]> triples(TripleLongTapeIterator theIterator) {
        final List<long[]> aElements = new ArrayList<>();
        while (theIterator.hasNext()) {
            theIterator.next();
            // The getters only describe the current element, so each element is copied into a new
            // array before the iterator moves on; the iterator is left exhausted.
            aElements.add(new long[] {theIterator.getLongValue(), theIterator.getLongValue1(), theIterator.getLongValue2()});
        }
        return aElements;
    }

    /**
     * A long[] is equal only to itself, so lists of arrays would compare by identity;
     * Arrays.toString lets assertEquals compare their contents.
     */
    private static List<String> text(List<long[]> theElements) {
        final List<String> aText = new ArrayList<>();
        theElements.forEach(theElement -> aText.add(Arrays.toString(theElement)));
        return aText;
    }

    @Test
    void addSortSkipAndReadBackAfterSpilling() {
        final MemoryContext aContext = context(4);
        final MemoryBlockChainFactory aFactory = new MemoryBlockChainFactory(aContext, OperationTracker.DEFAULT);
        // The tape and the array must be given the same SortOrder and key order, because the array
        // merges the tape's sorted elements with the spill file under one ordering.
        final TripleLongSortableMemoryTape aTape = new TripleLongSortableMemoryTape(new MemoryBlocksDataArea(aFactory), aContext, aFactory,
                                                                                    SortOrder.ASC, TripleLongSortOrder.CAB);
        final TripleLongSpillingSupportedSortableArrayImpl aArray = new TripleLongSpillingSupportedSortableArrayImpl(
                aTape, new DefaultFileReader(256), writer(aContext), 256, SortOrder.ASC, TripleLongSortOrder.CAB, OperationTracker.DEFAULT);

        // sorted by the third long, then the first, then the second
        final Comparator<long[]> aOrder = Comparator.<long[]>comparingLong(e -> e[2]).thenComparingLong(e -> e[0]).thenComparingLong(e -> e[1]);
        // Reference copy of every added element; it is sorted below and compared with each
        // iterator's output.
        final List<long[]> aAdded = new ArrayList<>();
        // A fixed seed makes the elements, and with them the number of spills, the same on every
        // run.
        final Random aRandom = new Random(7);
        int aSpills = 0;
        for (int i = 0; i < 60; i++) {
            // The first and third longs take few values (0–9 and 0–7), so many elements tie on the
            // leading keys and the order has to fall back on the later longs; the second long
            // ranges from -500 to 499.
            final long[] aElement = {aRandom.nextInt(10), aRandom.nextInt(1000) - 500, aRandom.nextInt(8)};
            aAdded.add(aElement);
            // The add returns false when the tape cannot get another block. Spilling moves the
            // tape's contents to disk and frees room, so the retried add of the same element must
            // succeed.
            if (!aTape.add(aElement[0], aElement[1], aElement[2])) {
                aArray.spillTapeToTheDisk();
                aSpills++;
                assertTrue(aTape.add(aElement[0], aElement[1], aElement[2]));
            }
        }
        // More than three spills means several runs on disk that the iterators have to merge.
        assertTrue(aSpills > 3, "spills: " + aSpills);
        // Some elements are still in memory after the last spill, so the reads below merge memory
        // with disk.
        assertTrue(aTape.getMemoryElementsCount() > 0);
        aAdded.sort(aOrder);

        // the spill file merged with the sorted memory
        assertEquals(text(aAdded), text(triples(aArray.getTapeIterator())));
        // A second full read gives the same order, so the first read left both the spill file and
        // the memory elements in place.
        assertEquals(text(aAdded), text(triples(aArray.createTapeIterator())));

        // the index merges the memory into the spill file
        final TripleLongSkippingIterator aSkipping = aArray.getSkippingTapeIterator();
        // Asking for the skipping iterator has already emptied the tape into the spill file.
        assertEquals(0, aTape.getMemoryElementsCount());
        final long[] aKey = {4, 0, 3};
        // This is the first element in sorted order that is not below the key. With key {4, 0, 3}
        // the comparison is by third long 3, then first long 4, then second long 0, so it is where
        // the skip must land.
        final long[] aFound = aAdded.stream().filter(e -> aOrder.compare(e, aKey) >= 0).findFirst().orElse(null);
        assertNotNull(aFound);
        // skipTo returns true and positions the iterator so that the following next() yields the
        // first element at or beyond the key.
        assertTrue(aSkipping.skipTo(aKey[0], aKey[1], aKey[2]));
        aSkipping.next();
        assertEquals(Arrays.toString(aFound), Arrays.toString(new long[] {aSkipping.getLongValue(), aSkipping.getLongValue1(), aSkipping.getLongValue2()}));
        final List<long[]> aRest = triples(aSkipping);
        // List.indexOf uses array equals, which is identity, so it finds this exact array even if
        // another element has the same contents; everything after it must follow in order.
        assertEquals(text(aAdded.subList(aAdded.indexOf(aFound) + 1, aAdded.size())), text(aRest));
        // No element has a third long of 8 (they range from 0 to 7), so nothing lies at or beyond
        // this key and skipTo returns false.
        assertFalse(aSkipping.skipTo(0, 0, 8));
        aSkipping.close();

        // read back from the spill file alone
        assertEquals(text(aAdded), text(triples(aArray.getTapeIterator())));
        aArray.dispose();
        aTape.getTapeArea().dispose();
        // The array and the tape area each hold blocks, so both must be disposed before the pool
        // is empty.
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
    }

    @Test
    void ordersAndSkippingInMemory() {
        // Eight blocks hold all five elements, so nothing spills in this test.
        final MemoryContext aContext = context(8);
        final MemoryBlockChainFactory aFactory = new MemoryBlockChainFactory(aContext, OperationTracker.DEFAULT);
        final DoubleLongSortableMemoryTape aTape = new DoubleLongSortableMemoryTape(new MemoryBlocksDataArea(aFactory), aContext, aFactory,
                                                                                    SortOrder.DESC, DoubleLongSortOrder.BA);
        final DoubleLongSpillingSupportedSortableArrayImpl aArray = new DoubleLongSpillingSupportedSortableArrayImpl(
                aTape, new DefaultFileReader(256), writer(aContext), 256, SortOrder.DESC, DoubleLongSortOrder.BA, OperationTracker.DEFAULT);
        // Two pairs tie on the second long (5 and 2), which shows that the first long breaks ties,
        // also in descending order.
        final long[][] aElements = {{1, 5}, {3, 2}, {2, 5}, {9, 0}, {4, 2}};
        for (long[] aElement : aElements) {
            assertTrue(aTape.add(aElement[0], aElement[1]));
        }

        // descending by the second long, then the first
        final DoubleLongTapeIterator aIterator = aArray.getTapeIterator();
        final StringBuilder aOrder = new StringBuilder();
        while (aIterator.hasNext()) {
            // next() returns the first long and getLongValue1 returns the second. With descending
            // second longs 5, 5, 2, 2, 0 and tied firsts placed 2 before 1 and 4 before 3, the
            // expected order follows.
            aOrder.append(aIterator.next()).append(':').append(aIterator.getLongValue1()).append(' ');
        }
        assertEquals("2:5 1:5 4:2 3:2 9:0 ", aOrder.toString());

        final DoubleLongSkippingIterator aSkipping = aArray.createSkippingTapeIterator();
        // Descending by the second long, the key (3, 4) comes after both elements whose second
        // long is 5, so the skip lands on 4:2.
        assertTrue(aSkipping.skipTo(3, 4));
        assertEquals(4, aSkipping.next());
        // a skip never goes back
        assertTrue(aSkipping.skipTo(9, 9));
        // The key (9, 9) would sort before everything, but the iterator stays where it is, so the
        // next element is 3:2.
        assertEquals(3, aSkipping.next());
        // A second long of -1 sorts after 9:0, the last element, so nothing remains.
        assertFalse(aSkipping.skipTo(0, -1));
        assertFalse(aSkipping.hasNext());
        aSkipping.dispose();

        // an element added later is sorted in on the next iteration
        assertTrue(aTape.add(7, 3));
        final DoubleLongTapeIterator aAgain = aArray.getTapeIterator();
        aAgain.next();
        aAgain.next();
        assertEquals(7, aAgain.next());
        aArray.dispose();
        aTape.getTapeArea().dispose();
    }

    @Test
    void elementSpilledOnItsOwnLeavesTheMemory() {
        // Two blocks are enough for three single longs.
        final MemoryContext aContext = context(2);
        final MemoryBlockChainFactory aFactory = new MemoryBlockChainFactory(aContext, OperationTracker.DEFAULT);
        final LongSortableMemoryTape aTape = new LongSortableMemoryTape(new MemoryBlocksDataArea(aFactory), aContext, aFactory, SortOrder.ASC);
        final LongSpillingSupportedSortableArrayImpl aArray = new LongSpillingSupportedSortableArrayImpl(
                aTape, new DefaultFileReader(256), writer(aContext), 256, SortOrder.ASC, OperationTracker.DEFAULT);
        for (long aValue : new long[] {8, 3, 6}) {
            assertTrue(aTape.add(aValue));
        }
        // spillLong writes one value straight to disk without going through the tape.
        aArray.spillLong(5);
        aArray.spillLong(1);

        final LongTapeIterator aMemory = aArray.getMemoryTapeIterator();
        final List<Long> aInMemory = new ArrayList<>();
        while (aMemory.hasNext()) {
            aInMemory.add(aMemory.next());
        }
        // The memory iterator gives the tape's values in insertion order and does not sort them.
        assertEquals(List.of(8L, 3L, 6L), aInMemory);

        final LongTapeIterator aAll = aArray.getTapeIterator();
        final List<Long> aValues = new ArrayList<>();
        while (aAll.hasNext()) {
            aValues.add(aAll.next());
        }
        // The merged read combines 1 and 5 from disk with the sorted memory values 3, 6 and 8.
        assertEquals(List.of(1L, 3L, 5L, 6L, 8L), aValues);
        // 5 is the first value not below 4, so the skip succeeds.
        assertTrue(aArray.getSkippingTapeIterator().skipTo(4));
        aArray.dispose();
        aTape.getTapeArea().dispose();
    }
}
