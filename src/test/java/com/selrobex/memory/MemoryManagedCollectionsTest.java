/*
 * The first two tests build a MemoryContext whose pool holds only a few blocks and which spills
 * into a JUnit temporary directory, then push structures far past that pool. SpillCounter records
 * each SPILLING event, so a spill is proven by a count and not by timing. Contents are checked
 * against values regenerated by element or kept in the test's own arrays. The first test runs four
 * structures on one shared context, disposes them all and only then checks the pool and the
 * directory, with the context disposed last. The third test needs no context: it writes a file
 * itself and reads longs from it at an odd offset.
 */
package com.selrobex.memory;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSingleLongSolutionSet;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.LongDeque;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.DefaultArrayImpl;
import com.selrobex.memory.structure.impl.array.sorted.LongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.impl.hashtable.LongHashSetImpl;
import com.selrobex.memory.structure.impl.queue.LongDequeImpl;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Memory-managed collections under a budget of a few 64-byte blocks: they take blocks while the
 * budget lasts, spill to files in the spilling directory beyond it, give everything the same
 * content back, and leave no block and no file behind once disposed.
 */
class MemoryManagedCollectionsTest {

    private static final int BLOCK_SIZE = 64;

    @TempDir
    File mSpillingDir;

    /**
     * The limit is theBlocks times the total size the pool books for one 64-byte block, so
     * context(4) leaves room for four blocks as the pool counts them.
     */
    private MemoryContext context(int theBlocks) {
        return new MemoryContext(MemoryPoolMonitor.create(theBlocks * MemoryBlock.computeTotalBlockSize(BLOCK_SIZE), 0), BLOCK_SIZE, false,
                                 mSpillingDir, 0, 0, 1, false);
    }

    /**
     * Counts only SPILLING events and ignores every other operation type; the first test compares
     * counts taken before and after a structure to see that it spilled.
     */
    private static final class SpillCounter implements OperationTracker {
        int mSpills;

        @Override
        public void onDone(OperationType theOperationType) {
            if (theOperationType == OperationType.SPILLING) {
                mSpills++;
            }
        }
    }

    /**
     * For example, element(2) is the two bytes 62 and 63, and elements 0, 100 and 200 are empty;
     * each byte is the low eight bits of theIndex * 31 + i.
     */
    private static byte[] element(int theIndex) {
        // lengths 0 .. 99 bytes, some larger than a block
        final byte[] aBytes = new byte[theIndex % 100];
        for (int i = 0; i < aBytes.length; i++) {
            aBytes[i] = (byte) (theIndex * 31 + i);
        }
        return aBytes;
    }

    /**
     * Rewinds before reading so the whole element is returned; Math.max maps a negative count to
     * 0, so an empty element passes whether read gives 0 or a negative value.
     */
    private static byte[] bytes(ByteReader theReader) throws IOException {
        final byte[] aBytes = new byte[(int) theReader.length()];
        theReader.setPosition(0);
        assertEquals(aBytes.length, Math.max(theReader.read(aBytes, 0, aBytes.length), 0));
        return aBytes;
    }

    private String[] spillFiles() {
        // File.list gives null when the directory cannot be listed; this turns that into an
        // immediate failure rather than a later NullPointerException.
        return Objects.requireNonNull(mSpillingDir.list());
    }

    @Test
    void arrayAndDequeSpillUnderBudgetAndReadBack() throws IOException {
        final MemoryContext aContext = context(4);
        final SpillCounter aTracker = new SpillCounter();

        final Array aArray = new DefaultArrayImpl(128, aContext, aTracker);
        aArray.createArray();
        // The lengths of elements 0 to 299 add up to 3 × 4950 = 14850 bytes, against 4 × 64 = 256
        // bytes of blocks.
        final int aCount = 300;
        for (int i = 0; i < aCount; i++) {
            aArray.append(new NativeOrderReader(element(i)));
        }
        assertEquals(aCount, aArray.getLength());
        assertTrue(aTracker.mSpills > 0, "300 elements do not fit in 4 blocks");
        assertTrue(spillFiles().length > 0);
        // Even while spilling, the pool never books more than its limit.
        assertTrue(aContext.getMemoryBlockPool().getUsed() <= aContext.getMemoryBlockPool().getTotal());

        // the shared iterator twice, then an independent one: all give every element in order
        for (int aPass = 0; aPass < 3; aPass++) {
            final TapeIterator aIterator = aPass < 2 ? aArray.getTapeIterator() : aArray.createTapeIterator();
            final List<byte[]> aRead = new ArrayList<>();
            while (aIterator.hasNext()) {
                aRead.add(bytes((ByteReader) aIterator.next()));
            }
            // Closed before the next pass asks for the shared iterator again, so pass 1 also
            // checks that the shared iterator starts over at the first element.
            aIterator.close();
            assertEquals(aCount, aRead.size());
            for (int i = 0; i < aCount; i++) {
                assertArrayEquals(element(i), aRead.get(i), "element " + i);
            }
        }

        final LongDeque aDeque = new LongDequeImpl(128, aContext, null, aTracker);
        aDeque.createQueue();
        for (long i = 1; i <= 1000; i++) {
            aDeque.add(i);
        }
        assertEquals(1000, aDeque.size());
        // peek gives the last value added without removing it: the polls that follow still start
        // at 1000, so the deque is used as a stack.
        assertEquals(1000, aDeque.peek());
        for (long i = 1000; i > 500; i--) {
            assertEquals(i, aDeque.poll());
        }
        // values added after polling continue the stack
        aDeque.add(7);
        assertEquals(7, aDeque.poll());
        // After 1000 down to 501 and the 7 are polled, values 500 down to 1 remain, which brings
        // the size to 0.
        for (long i = 500; i >= 1; i--) {
            assertEquals(i, aDeque.poll());
        }
        assertEquals(0, aDeque.size());

        // sorted by the long at offset 8 of each element: [id][key][id * 3]
        final LongOptimizedSortableArray aSorted = new LongOptimizedSortableArrayImpl(128, aContext, SortOrder.ASC, LongComparator.DEFAULT, aTracker);
        aSorted.createArray();
        aSorted.setComparableLongOffset(8);
        // The fixed seed gives the same 400 keys, from -500 to 499, on every run; keys may repeat,
        // and the negative ones check that the order is signed.
        final Random aRandom = new Random(42);
        final long[] aKeys = new long[400];
        for (int i = 0; i < aKeys.length; i++) {
            aKeys[i] = aRandom.nextInt(1000) - 500;
            aSorted.append(NativeOrderReader.ofLongs(i, aKeys[i], i * 3L));
        }
        assertEquals(aKeys.length, aSorted.getLength());
        // Arrays.sort gives the expected key order; equal keys are interchangeable here because
        // only the key is compared.
        final long[] aSortedKeys = aKeys.clone();
        java.util.Arrays.sort(aSortedKeys);

        // all elements in key order, each with its own content
        final TapeIterator aIterator = aSorted.getTapeIterator();
        int aRead = 0;
        while (aIterator.hasNext()) {
            final TapeElementInput aElement = (TapeElementInput) aIterator.next();
            final long aId = aElement.readLong();
            final long aKey = aElement.readLong();
            assertEquals(aSortedKeys[aRead++], aKey);
            // Checks that the element kept its own key and payload, not merely that the keys come
            // out sorted.
            assertEquals(aKeys[(int) aId], aKey);
            assertEquals(aId * 3, aElement.readLong());
        }
        aIterator.close();
        assertEquals(aKeys.length, aRead);

        // look up: skip to a key, then to keys that are absent or beyond the last one
        final LongOptimizedSkippingIterator aSkipping = aSorted.getSkippingTapeIterator();
        assertTrue(aSkipping.skipTo(aSortedKeys[100]));
        TapeElementInput aFound = aSkipping.next();
        // Position 8 skips the id, so the key is read.
        aFound.setPosition(8);
        assertEquals(aSortedKeys[100], aFound.readLong());
        // The first value from -500 to 500 that is not a key and is greater than the key at sorted
        // index 200; getAsLong throws if there is none.
        final long aAbsent = java.util.stream.LongStream.rangeClosed(-500, 500).filter(k -> java.util.Arrays.binarySearch(aSortedKeys, k) < 0 && k > aSortedKeys[200]).findFirst().getAsLong();
        // skipTo on a missing key still returns true and moves to an element with a greater key.
        assertTrue(aSkipping.skipTo(aAbsent));
        aFound = aSkipping.next();
        aFound.setPosition(8);
        assertTrue(aFound.readLong() > aAbsent);
        // Past the largest key there is nothing to move to, so skipTo returns false.
        assertFalse(aSkipping.skipTo(aSortedKeys[aSortedKeys.length - 1] + 1));
        aSkipping.close();

        // look up in a set of longs: values beyond memory are spilled and still found, once
        final LongHashSet aSet = new LongHashSetImpl(128, aContext, 100, aTracker);
        aSet.createLongHashSet();
        final int aSpillsBefore = aTracker.mSpills;
        for (long i = 1; i <= 600; i++) {
            // Stores the 600 multiples of 7 from 7 to 4200; each is new, so putIfAbsent returns
            // true.
            assertTrue(aSet.putIfAbsent(i * 7));
        }
        // Adds every fifth of them again, 120 values that are all present already.
        for (long i = 1; i <= 600; i += 5) {
            assertFalse(aSet.putIfAbsent(i * 7), "duplicate " + i * 7);
        }
        assertTrue(aTracker.mSpills > aSpillsBefore, "600 longs do not fit in 4 blocks");
        aSet.start();
        // Checks every value from 1 to 4200: the 600 stored multiples of 7 are found and the 3600
        // other values are not.
        for (long i = 1; i <= 4200; i++) {
            assertEquals(i % 7 == 0, aSet.contains(i), "value " + i);
        }
        aSet.stop();

        aArray.dispose();
        aDeque.dispose();
        aSorted.dispose();
        aSet.dispose();
        // Disposing the structures has to return every block and delete every spill file; the
        // context is disposed only after these checks.
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
        assertEquals(0, spillFiles().length);
        aContext.dispose();
    }

    @Test
    void distinctLongsFilterFindsTheUnboundValue() throws Exception {
        final MemoryContext aContext = context(4);
        // 0, the unbound value, is seen once like any other value and then found like them
        try (DistinctLongsFilter aFilter = MMSingleLongSolutionSet.longSetFactory(128, aContext, MemoryTypeUsageStrategy.HEAP_NATIVE, 10).create()) {
            // 0 is added once and then refused like any repeated value; 6 was never added, so test
            // gives false for it.
            assertTrue(aFilter.add(0));
            assertTrue(aFilter.add(5));
            assertFalse(aFilter.add(0));
            assertTrue(aFilter.test(0));
            assertTrue(aFilter.test(5));
            assertFalse(aFilter.test(6));
        }
        // Checked after the try has closed the filter, so the filter's blocks must be back in the
        // pool.
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
        aContext.dispose();
    }

    @Test
    void spillFileReadIntoLongsAcrossTheReaderBuffer() throws IOException {
        // element(97) is 97 bytes; dropping the first leaves 96 bytes, which are 12 longs decoded
        // in native byte order as the expected result.
        final byte[] aBytes = element(97);
        final File aFile = new File(mSpillingDir, "longs");
        Files.write(aFile.toPath(), aBytes);
        final long[] aExpected = new long[12];
        ByteBuffer.wrap(aBytes, 1, 96).order(ByteOrder.nativeOrder()).asLongBuffer().get(aExpected);

        // the reader's buffer of 20 bytes ends inside the longs, so each refill lands mid-long
        try (DefaultFileReader aReader = new DefaultFileReader(20)) {
            aReader.setInput(aFile);
            aReader.setPosition(1);
            final long[] aLongs = new long[12];
            // The count is in bytes: 96 bytes fill the 12 longs.
            assertEquals(96, aReader.readBuffer(aLongs, 0, 96));
            assertArrayEquals(aExpected, aLongs);
        }
    }
}
