/*
 * Drives DefaultAggregator through put and iteration in three modes, keeping every element, one
 * per key, or one summed element per key, over budgets from four hundred blocks down to eight.
 * check builds the context and aggregator, puts random keys with ever-growing values while
 * recording the expected values per key, and after each of two rounds compares the iterator's
 * groups with them twice, which shows iterating does not use the data up. groups reads each
 * element's key and value and asserts each key arrives as one unbroken run. Every test ends by
 * checking all blocks are back and no spill file remains.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.NativeOrderReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.input.TapeElementInput;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The aggregator groups elements (a key long, then a value long) by key under a budget of a few
 * blocks: beyond it, memory is merged into one spill file in which each key is once; its iterator
 * gives the elements key by key (every element, the first of each key in unique keys mode, or one
 * folded element per key with an associative functor).
 */
class DefaultAggregatorTest {

    /**
     * Payload size of every block; the pool budgets below are counted in blocks of this size.
     */
    private static final int BLOCK_SIZE = 128;

    @TempDir
    File mSpillingDir;

    /**
     * Rewinds before reading because a reader may have been read from already; the checked
     * IOException is wrapped so key can be called from compare and the hasher lambdas.
     */
    private static long key(ByteReader theReader) {
        try {
            theReader.setPosition(0);
            return theReader.readLong();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Order and equality come from the key long alone, so elements with the same key and different
     * values compare equal and are grouped together.
     */
    private static final Comparator BY_KEY = new Comparator() {
        @Override
        public int compare(TapeElementInput theFirst, TapeElementInput theSecond) {
            return Long.compare(key(theFirst), key(theSecond));
        }

        @Override
        public Hasher getHasher() {
            return theReader -> Long.hashCode(key(theReader) * 0x9E3779B97F4A7C15L);
        }

        @Override
        public Hasher getPartitionHasher() {
            // Keeps the upper 32 bits of the 64-bit product, while getHasher folds both halves
            // through Long.hashCode with another multiplier, so the partition hash and the table
            // hash are derived differently from the same key.
            return theReader -> (int) ((key(theReader) * 0xC2B2AE3D27D4EB4FL) >>> 32);
        }
    };

    /**
     * Adds the value of the next element into the current one.
     */
    private static final Functor SUM = new Functor() {
        // Declares that the sum may be applied in any grouping, which the spilling tests depend on
        // when partial sums from disk meet partial sums from memory.
        @Override
        public boolean isAssociative() {
            return true;
        }

        @Override
        public void acceptStreamed(ByteReader theCurrent, ByteReader theNext, ByteWriter theTarget) {
            // Throws, so any call to the streamed form fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public void accept(ByteReader theCurrent, long theCurrentPosition, ByteReader theNext, long theNextPosition, ByteWriter theTarget,
                           long theTargetPosition) throws IOException {
            // Reads one long at each given position and writes their sum at the target position,
            // so values 3 and 4 give 7; every reader is repositioned first since none is assumed
            // to sit where it is needed.
            theCurrent.setPosition(theCurrentPosition);
            final long aSum = theCurrent.readLong();
            theNext.setPosition(theNextPosition);
            final long aNext = theNext.readLong();
            theTarget.setPosition(theTargetPosition);
            theTarget.writeLong(aSum + aNext);
        }
    };

    /**
     * ALL keeps every element, UNIQUE one element per key, and SUM one element whose value is the
     * sum of the key's values.
     */
    private enum Mode { ALL, UNIQUE, SUM }

    /**
     * Sixteen bytes: the key long, then the value long, both in native order.
     */
    private static ByteReader element(long theKey, long theValue) {
        final ByteBuffer aBuffer = ByteBuffer.allocate(2 * Long.BYTES).order(ByteOrder.nativeOrder());
        aBuffer.putLong(theKey).putLong(theValue);
        return new NativeOrderReader(aBuffer.array());
    }

    /**
     * Pool budget of exactly theBlocks blocks of BLOCK_SIZE bytes.
     */
    private MemoryContext context(int theBlocks) {
        return new MemoryContext(MemoryPoolMonitor.create(theBlocks * MemoryBlock.computeTotalBlockSize(BLOCK_SIZE), 0), BLOCK_SIZE, false,
                                 mSpillingDir, 0, 0, 1, false);
    }

    /**
     * Counts only SPILLING completions, which check returns so tests can tell whether and how
     * often the aggregator spilled.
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
     * @return the values of each key as the iterator gives them, checking each key comes in one run
     */
    private static Map<Long, List<Long>> groups(TapeIterator<?> theIterator) throws IOException {
        final Map<Long, List<Long>> aGroups = new TreeMap<>();
        final Set<Long> aDone = new HashSet<>();
        // Key of the previous element; whenever the key changes it must be one not seen before,
        // otherwise some key came in two separate runs.
        Long aPrevious = null;
        try {
            while (theIterator.hasNext()) {
                final TapeElementInput aElement = theIterator.next();
                aElement.setPosition(0);
                final long aKey = aElement.readLong();
                final long aValue = aElement.readLong();
                // The Long is unboxed to compare with the long key, so this compares values, not
                // references.
                if (aPrevious == null || aPrevious != aKey) {
                    assertTrue(aDone.add(aKey), "the elements of key " + aKey + " come together");
                    aPrevious = aKey;
                }
                aGroups.computeIfAbsent(aKey, k -> new ArrayList<>()).add(aValue);
            }
        }
        finally {
            // Closed in finally, so a failed assertion does not leave the iterator open.
            theIterator.close();
        }
        return aGroups;
    }

    private static void assertGroups(Mode theMode, Map<Long, List<Long>> theExpected, Map<Long, List<Long>> theGroups) {
        assertEquals(theExpected.keySet(), theGroups.keySet());
        for (Map.Entry<Long, List<Long>> aGroup : theGroups.entrySet()) {
            final List<Long> aExpected = theExpected.get(aGroup.getKey());
            switch (theMode) {
                case ALL:
                    // Values are all distinct because aValue only grows, so equal sets plus equal
                    // sizes mean the same values, whatever their order within the key.
                    assertEquals(new HashSet<>(aExpected), new HashSet<>(aGroup.getValue()));
                    assertEquals(aExpected.size(), aGroup.getValue().size());
                    break;
                case UNIQUE:
                    // Any one of the key's values may be the survivor; only its membership is
                    // checked.
                    assertEquals(1, aGroup.getValue().size());
                    assertTrue(aExpected.contains(aGroup.getValue().get(0)));
                    break;
                default:
                    // One element per key holding the sum: a key given values 2, 5 and 9 must come
                    // out as [16].
                    assertEquals(List.of(aExpected.stream().mapToLong(Long::longValue).sum()), aGroup.getValue(), "sum of key " + aGroup.getKey());
            }
        }
    }

    /**
     * Puts theCount elements over theKeys keys, reads the groups twice, puts as many again and
     * reads them once more.
     *
     * @return the spills
     */
    private int check(Mode theMode, int theBlocks, int theCount, int theKeys) throws IOException {
        final MemoryContext aContext = context(theBlocks);
        final SpillCounter aSpills = new SpillCounter();
        final DefaultAggregator aAggregator = new DefaultAggregator(256, aContext, BY_KEY, aSpills);
        try {
            if (theMode == Mode.UNIQUE) {
                // Unique-keys mode is chosen before createAggregator, while the functor is set
                // after it.
                aAggregator.aggregateUniqueKeys(true);
            }
            aAggregator.createAggregator();
            if (theMode == Mode.SUM) {
                aAggregator.setFunctor(SUM, Long.BYTES);
            }
            final Map<Long, List<Long>> aExpected = new TreeMap<>();
            // Seeding with theKeys makes each configuration put the same key sequence on every
            // run, so a failure repeats.
            final Random aRandom = new Random(theKeys);
            long aValue = 0;
            // The second round puts into an aggregator already iterated, and the expected map
            // keeps the first round's values, so iteration must show both rounds together.
            for (int aRound = 0; aRound < 2; aRound++) {
                for (int i = 0; i < theCount; i++, aValue++) {
                    final long aKey = aRandom.nextInt(theKeys);
                    aAggregator.put(element(aKey, aValue));
                    aExpected.computeIfAbsent(aKey, k -> new ArrayList<>()).add(aValue);
                }
                assertGroups(theMode, aExpected, groups(aAggregator.getTapeIterator(true)));
                assertGroups(theMode, aExpected, groups(aAggregator.getTapeIterator(true)));
            }
        }
        finally {
            aAggregator.dispose();
            aContext.dispose();
        }
        // Checked after dispose, so both memory blocks and spill files of the aggregator are
        // covered.
        assertEquals(0, aContext.getMemoryBlockPool().getUsed(), "all blocks are back in the pool");
        assertEquals(0, mSpillingDir.list().length, "no spill file is left");
        return aSpills.mSpills;
    }

    @Nested
    class AllElements {

        /**
         * 300 puts of 16 bytes over 40 keys fit in 400 blocks, so no spill happens.
         */
        @Test
        void inMemory() throws IOException {
            assertEquals(0, check(Mode.ALL, 400, 150, 40));
        }

        /**
         * Six hundred puts over twenty keys give each key about thirty elements, 480 bytes, more
         * than one 128-byte block holds.
         */
        @Test
        void keysPutAgainAfterTheirBlockFilledKeepAllTheirElements() throws IOException {
            // few partition blocks: a key's later elements go to an overflow block's chain
            assertEquals(0, check(Mode.ALL, 400, 300, 20));
        }

        /**
         * 3000 elements of 16 bytes, 48000 bytes, against thirty blocks of 128 payload bytes, 3840
         * bytes, so spilling is certain.
         */
        @Test
        void mergedWithTheSpillFile() throws IOException {
            assertTrue(check(Mode.ALL, 30, 1500, 300) > 0);
        }

        /**
         * Eight blocks and 700 keys force more than ten spills over the 3000 puts.
         */
        @Test
        void underATightBudget() throws IOException {
            assertTrue(check(Mode.ALL, 8, 1500, 700) > 10);
        }
    }

    @Nested
    class UniqueKeys {

        @Test
        void inMemory() throws IOException {
            assertEquals(0, check(Mode.UNIQUE, 400, 300, 40));
        }

        /**
         * Ten blocks and 50 keys: spills happen, yet each key still comes out once.
         */
        @Test
        void mergedWithTheSpillFile() throws IOException {
            assertTrue(check(Mode.UNIQUE, 10, 1500, 50) > 0);
        }
    }

    @Nested
    class Functor_ {

        @Test
        void foldsInMemory() throws IOException {
            assertEquals(0, check(Mode.SUM, 400, 300, 40));
        }

        /**
         * The sums must total both rounds, so partial sums from the spill file have to be folded
         * into those still in memory.
         */
        @Test
        void foldsSpilledElementsIntoMemoryOnes() throws IOException {
            assertTrue(check(Mode.SUM, 30, 1500, 300) > 0);
        }

        @Test
        void underATightBudget() throws IOException {
            assertTrue(check(Mode.SUM, 8, 1500, 700) > 10);
        }
    }

    /**
     * Only the first 16 bytes are set, the key and then minus the length, so the value marks a
     * large element; the remaining bytes stay zero.
     */
    private static ByteReader large(long theKey, int theLength) {
        final ByteBuffer aBuffer = ByteBuffer.allocate(theLength).order(ByteOrder.nativeOrder());
        aBuffer.putLong(theKey).putLong(-theLength);
        return new NativeOrderReader(aBuffer.array());
    }

    @Test
    void elementLargerThanTheMemoryGoesWithItsKeyInTheSpillFile() throws IOException {
        // Without unique keys, key 3 keeps its 20 small elements (i % 5 == 3 for i below 100) plus
        // the large one, 21 in all; with unique keys only one survives.
        for (boolean aUnique : new boolean[]{false, true}) {
            final MemoryContext aContext = context(10);
            final DefaultAggregator aAggregator = new DefaultAggregator(256, aContext, BY_KEY, OperationTracker.DEFAULT);
            try {
                aAggregator.aggregateUniqueKeys(aUnique);
                aAggregator.createAggregator();
                for (long i = 0; i < 100; i++) {
                    aAggregator.put(element(i % 5, i));
                    // Put at i == 50, so key 3 has small elements both before and after its large
                    // one.
                    if (i == 50) {
                        // ten blocks of 128 bytes hold neither
                        aAggregator.put(large(3, 3000));
                        aAggregator.put(large(77, 3000));
                    }
                }
                final Map<Long, List<Long>> aGroups = groups(aAggregator.getTapeIterator(false));
                // Key 77 has only the large element, so its group is [-3000].
                assertEquals(Set.of(0L, 1L, 2L, 3L, 4L, 77L), aGroups.keySet());
                assertEquals(List.of(-3000L), aGroups.get(77L));
                assertEquals(aUnique ? 1 : 21, aGroups.get(3L).size());
                // In unique mode the surviving element of key 3 is a small one, never the large
                // one.
                assertEquals(!aUnique, aGroups.get(3L).contains(-3000L));
            }
            finally {
                aAggregator.dispose();
                aContext.dispose();
            }
            assertEquals(0, aContext.getMemoryBlockPool().getUsed());
            assertEquals(0, mSpillingDir.list().length);
        }
    }

    @Test
    void resetForgetsMemoryAndDisk() throws IOException {
        final MemoryContext aContext = context(10);
        final DefaultAggregator aAggregator = new DefaultAggregator(256, aContext, BY_KEY, OperationTracker.DEFAULT);
        try {
            aAggregator.createAggregator();
            // 1000 elements of 16 bytes, 16000 bytes, against ten 128-byte blocks, well past the
            // memory budget before reset.
            for (long i = 0; i < 1000; i++) {
                aAggregator.put(element(i % 30, i));
            }
            // reset drops data in memory and on disk, and the aggregator takes new puts without
            // another createAggregator.
            aAggregator.reset();
            assertFalse(aAggregator.getTapeIterator(false).hasNext());
            aAggregator.put(element(7, 1));
            aAggregator.put(element(7, 2));
            final Map<Long, List<Long>> aGroups = groups(aAggregator.getTapeIterator(false));
            assertEquals(Set.of(7L), aGroups.keySet());
            assertEquals(Set.of(1L, 2L), new HashSet<>(aGroups.get(7L)));
        }
        finally {
            aAggregator.dispose();
            aContext.dispose();
        }
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
        assertEquals(0, mSpillingDir.list().length);
    }
}
