/*
 * Drives DefaultHashTable and DefaultHashSet through a fixed call order: create, put or
 * putIfAbsent, start, lookups and membership, stop, keys, then dispose of the structure and its
 * MemoryContext. Results are checked against java.util maps and sets filled with the same seeded
 * random keys. Each context's pool allows a chosen number of blocks, spill files land in a
 * per-test temporary directory, and a tracker counts finished spills so tests can require or
 * forbid spilling. After disposal every helper-driven test checks that the pool has no used blocks
 * and that no spill file is left. One test reads private spilling fields by reflection to drive
 * the key assembler directly.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.NativeOrderReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The hash table (many values per key) and the hash set (one element per key) of byte elements,
 * keyed by their first long: under a budget of a few blocks they spill their partitions to disk,
 * and lookups, membership and key iteration answer from memory and disk alike.
 */
class DefaultHashTableAndSetTest {

    /**
     * Each test element is 16 bytes, an eighth of this block size, so a few hundred elements are
     * enough to exceed budgets of 8 to 30 blocks.
     */
    private static final int BLOCK_SIZE = 128;

    /**
     * JUnit makes a fresh directory for each test, so assertReleased can require it to be empty.
     */
    @TempDir
    File mSpillingDir;

    private MemoryContext context(int theBlocks) {
        // The pool limit is theBlocks times the full size of one block as computed by MemoryBlock,
        // so theBlocks is the number of blocks the context may hold at once.
        return new MemoryContext(MemoryPoolMonitor.create(theBlocks * MemoryBlock.computeTotalBlockSize(BLOCK_SIZE), 0), BLOCK_SIZE, false,
                                 mSpillingDir, 0, 0, 1, false);
    }

    /**
     * Rewinds to position 0 before reading, so a reader that was already read still yields its
     * key; the IOException is wrapped because the Comparator and Hasher methods cannot throw it.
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
     * Orders and hashes elements by their key; the partition hash takes other bits than the slot
     * hash, as the tables use both.
     */
    private static final Comparator BY_KEY = new Comparator() {
        @Override
        public int compare(TapeElementInput theFirst, TapeElementInput theSecond) {
            return Long.compare(key(theFirst), key(theSecond));
        }

        @Override
        public Hasher getHasher() {
            // Multiplying by an odd 64-bit constant spreads the small consecutive test keys before
            // Long.hashCode folds the two halves into an int.
            return theReader -> Long.hashCode(key(theReader) * 0x9E3779B97F4A7C15L);
        }

        @Override
        public Hasher getPartitionHasher() {
            // Keeps the upper 32 bits of a product with a second constant, so the partition a key
            // lands in does not follow from its slot hash.
            return theReader -> (int) ((key(theReader) * 0xC2B2AE3D27D4EB4FL) >>> 32);
        }
    };

    /**
     * Layout is key then value, in native byte order to match NativeOrderReader; probes pass -1 as
     * the value because only the key is compared and hashed.
     */
    private static ByteReader element(long theKey, long theValue) {
        final ByteBuffer aBuffer = ByteBuffer.allocate(2 * Long.BYTES).order(ByteOrder.nativeOrder());
        aBuffer.putLong(theKey).putLong(theValue);
        return new NativeOrderReader(aBuffer.array());
    }

    /**
     * Only SPILLING completions are counted; every other operation type is ignored.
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
     * Drains the iterator, checking that every element carries the asked key and that no value
     * comes twice; an iterator with no elements gives an empty set.
     */
    private static Set<Long> values(TapeIterator<?> theIterator, long theKey) throws IOException {
        final Set<Long> aValues = new HashSet<>();
        while (theIterator.hasNext()) {
            final TapeElementInput aElement = theIterator.next();
            aElement.setPosition(0);
            assertEquals(theKey, aElement.readLong());
            assertTrue(aValues.add(aElement.readLong()), "a value is given once");
        }
        return aValues;
    }

    /**
     * The iterator is closed in finally, so a failed assertion does not leave its blocks or files
     * held before dispose.
     */
    private static Set<Long> keys(TapeIterator<?> theKeys) throws IOException {
        final Set<Long> aKeys = new HashSet<>();
        try {
            while (theKeys.hasNext()) {
                final TapeElementInput aElement = theKeys.next();
                aElement.setPosition(0);
                assertTrue(aKeys.add(aElement.readLong()), "a key is given once");
            }
        }
        finally {
            theKeys.close();
        }
        return aKeys;
    }

    /**
     * Called only after both the structure and its context are disposed.
     */
    private void assertReleased(MemoryContext theContext) {
        assertEquals(0, theContext.getMemoryBlockPool().getUsed(), "all blocks are back in the pool");
        assertEquals(0, mSpillingDir.list().length, "no spill file is left");
    }

    /**
     * Puts theCount values over theKeys keys into a table with theBlocks blocks and checks every
     * lookup, membership and the keys against a reference map.
     */
    private int checkTable(int theBlocks, int theCount, int theKeys, long theSeed) throws IOException {
        // Values run from 0 to theCount - 1, so each value stands for exactly one put, and any
        // lost or repeated element shows up in the value sets.
        final MemoryContext aContext = context(theBlocks);
        final SpillCounter aSpills = new SpillCounter();
        final DefaultHashTable aTable = new DefaultHashTable(256, aContext, BY_KEY, aSpills);
        try {
            aTable.createHashTable();
            final Map<Long, Set<Long>> aExpected = new HashMap<>();
            final Random aRandom = new Random(theSeed);
            for (long aValue = 0; aValue < theCount; aValue++) {
                final long aKey = aRandom.nextInt(theKeys);
                aTable.put(element(aKey, aValue));
                aExpected.computeIfAbsent(aKey, k -> new HashSet<>()).add(aValue);
            }
            // Puts must come before start, and keys is asked only after stop.
            aTable.start();
            // Keys go up to theKeys + 2, so three keys that were never put are also checked to be
            // absent; for checkTable(8, 0, 3, 5) all six lookups give empty sets and no
            // membership.
            for (long aKey = 0; aKey < theKeys + 3; aKey++) {
                final Set<Long> aValues = aExpected.getOrDefault(aKey, Collections.emptySet());
                assertEquals(aValues, values(aTable.lookUpByKey(element(aKey, -1)), aKey), "values of " + aKey);
                // Asked right after an exhausted lookup of the same key.
                assertEquals(!aValues.isEmpty(), aTable.contains(element(aKey, -1)), "membership of " + aKey);
            }
            aTable.stop();
            assertEquals(aExpected.keySet(), keys(aTable.keys()));
        }
        finally {
            // The table is disposed before its context, and the release check runs only after
            // both.
            aTable.dispose();
            aContext.dispose();
        }
        assertReleased(aContext);
        // Returns the spill count so each caller can require none, some or many spills.
        return aSpills.mSpills;
    }

    private int checkSet(int theBlocks, int theCount, int theKeys, boolean theIfAbsent) throws IOException {
        final MemoryContext aContext = context(theBlocks);
        final SpillCounter aSpills = new SpillCounter();
        final DefaultHashSet aSet = new DefaultHashSet(256, aContext, BY_KEY, aSpills);
        try {
            aSet.createHashSet();
            final Set<Long> aExpected = new HashSet<>();
            // The random sequence is seeded with theKeys, so the same key count always draws the
            // same keys.
            final Random aRandom = new Random(theKeys);
            for (long i = 0; i < theCount; i++) {
                final long aKey = aRandom.nextInt(theKeys);
                if (theIfAbsent) {
                    // HashSet.add returns true only the first time a key is added, so putIfAbsent
                    // must report true exactly for first puts, whether earlier copies are in
                    // memory or on disk.
                    assertEquals(aExpected.add(aKey), aSet.putIfAbsent(element(aKey, i)), "putIfAbsent of " + aKey + " at " + i);
                }
                else {
                    // Plain put is given repeated keys here; keys() must still yield each key
                    // once, which the keys helper asserts.
                    aSet.put(element(aKey, i));
                    aExpected.add(aKey);
                }
            }
            aSet.start();
            for (long aKey = 0; aKey < theKeys + 3; aKey++) {
                assertEquals(aExpected.contains(aKey), aSet.contains(element(aKey, -1)), "membership of " + aKey);
            }
            aSet.stop();
            assertEquals(aExpected, keys(aSet.keys()));
        }
        finally {
            aSet.dispose();
            aContext.dispose();
        }
        assertReleased(aContext);
        return aSpills.mSpills;
    }

    @Nested
    class Table {

        @Test
        void fitsInMemoryWithoutSpilling() throws IOException {
            // With 400 blocks, 300 elements over 40 keys fit in memory, so no spill may happen.
            assertEquals(0, checkTable(400, 300, 40, 1));
        }

        @Test
        void spillsBeyondTheBudgetAndFindsAllValuesOfEachKey() throws IOException {
            // 2000 elements with 30 blocks exceed the budget, so at least one spill must occur.
            assertTrue(checkTable(30, 2000, 300, 2) > 0);
        }

        @Test
        void keepsManyValuesOfFewKeysAcrossManySpills() throws IOException {
            // About 600 values for each of 5 keys, spread over more than ten spills, must all come
            // back for their key.
            assertTrue(checkTable(12, 3000, 5, 3) > 10);
        }

        @Test
        void oneKeyOnly() throws IOException {
            // Every value goes to key 0, so lookups of keys 1 to 3 must be empty.
            checkTable(16, 1000, 1, 4);
        }

        @Test
        void emptyTableHasNoKeysAndContainsNothing() throws IOException {
            // No puts: every lookup is empty, contains is false and keys yields nothing.
            checkTable(8, 0, 3, 5);
        }

        @Test
        void resetForgetsMemoryAndDisk() throws IOException {
            final MemoryContext aContext = context(12);
            final DefaultHashTable aTable = new DefaultHashTable(256, aContext, BY_KEY, OperationTracker.DEFAULT);
            try {
                aTable.createHashTable();
                for (long i = 0; i < 1000; i++) {
                    aTable.put(element(i % 20, i));
                }
                // Reset drops the 1000 earlier elements both in memory and on disk, so only the
                // element put after it is seen.
                aTable.reset();
                aTable.put(element(7, 1));
                aTable.start();
                assertEquals(Collections.singleton(1L), values(aTable.lookUpByKey(element(7, -1)), 7));
                assertFalse(aTable.contains(element(8, -1)));
                aTable.stop();
                assertEquals(Collections.singleton(7L), keys(aTable.keys()));
            }
            finally {
                aTable.dispose();
                aContext.dispose();
            }
            assertReleased(aContext);
        }

        @Test
        void assemblerGivesAKeySpilledAndInMemoryOnce() throws Exception {
            final MemoryContext aContext = context(12);
            final DefaultHashTable aTable = new DefaultHashTable(256, aContext, BY_KEY, OperationTracker.DEFAULT);
            try {
                aTable.createHashTable();
                for (long i = 0; i < 1000; i++) {
                    aTable.put(element(i % 5, i));
                }
                // The private fields are read after keys() is called, so they hold the state that
                // call set up.
                final TapeIterator<?> aKeysIterator = aTable.keys();
                final Object aSpilling = aTable.mSpillingSupportHashTable;
                final AggregatorAssembler aAssembler = (AggregatorAssembler) field(aSpilling, "mAssembler");
                final List<Long> aKeys = new ArrayList<>();
                // collectSegment opens one slot per segment and collect fills it with that
                // segment's key; a segment without a collected element leaves null, which makes
                // the sort below throw.
                aAssembler.resetTo((ConventionalSegmentedTapeIterator) field(aSpilling, "mAggregatorMainIterator"), new AggregatorOutputCollector() {
                    @Override
                    public void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount) {
                        aKeys.add(null);
                    }

                    @Override
                    public void collect(TapeElementInput theElement) {
                        aKeys.set(aKeys.size() - 1, key(theElement));
                    }
                });
                aAssembler.assembleAll();
                aKeysIterator.close();
                aKeys.sort(null);
                // Five sorted keys, one per segment, show each key assembled once, whether its
                // elements were spilled, in memory or both.
                assertEquals(List.of(0L, 1L, 2L, 3L, 4L), aKeys);
            }
            finally {
                aTable.dispose();
                aContext.dispose();
            }
        }
    }

    /**
     * getDeclaredField on the named class finds only fields declared in that class, not fields
     * inherited from its superclasses.
     */
    private static Object field(Object theTable, String theName) throws ReflectiveOperationException {
        final Field aField = Class.forName("com.selrobex.memory.structure.impl.hashtable.spilling.impl.BaseConventionalSpillingSupportedHashTable")
                                  .getDeclaredField(theName);
        aField.setAccessible(true);
        return aField.get(theTable);
    }

    /**
     * The element is theLength bytes long: the key, then minus the length as its value, then zero
     * bytes; large(3, 3000) carries value -3000.
     */
    private static ByteReader large(long theKey, int theLength) {
        final ByteBuffer aBuffer = ByteBuffer.allocate(theLength).order(ByteOrder.nativeOrder());
        aBuffer.putLong(theKey).putLong(-theLength);
        return new NativeOrderReader(aBuffer.array());
    }

    @Test
    void elementsLargerThanTheMemoryAreFoundOnDisk() throws IOException {
        // The table and the set draw on the same budget of ten blocks.
        final MemoryContext aContext = context(10);
        final DefaultHashTable aTable = new DefaultHashTable(256, aContext, BY_KEY, OperationTracker.DEFAULT);
        final DefaultHashSet aSet = new DefaultHashSet(256, aContext, BY_KEY, OperationTracker.DEFAULT);
        try {
            aTable.createHashTable();
            aSet.createHashSet();
            for (long i = 0; i < 100; i++) {
                aTable.put(element(i % 5, i));
                // Keys 0 to 4 are new only for the first five puts, i from 0 to 4.
                assertEquals(i < 5, aSet.putIfAbsent(element(i % 5, i)));
                if (i == 50) {
                    // ten blocks of 128 bytes hold neither
                    aTable.put(large(3, 3000));
                    aTable.put(large(77, 3000));
                    // Key 3 was already put at i = 3, so the large element is not added; key 77 is
                    // new once and then present.
                    assertFalse(aSet.putIfAbsent(large(3, 3000)));
                    assertTrue(aSet.putIfAbsent(large(77, 3000)));
                    assertFalse(aSet.putIfAbsent(large(77, 3000)));
                }
            }
            aTable.start();
            final Set<Long> aValues = values(aTable.lookUpByKey(element(3, -1)), 3);
            // Key 3 receives i = 3, 8, …, 98, which is 20 values, plus the large element's -3000,
            // for 21.
            assertEquals(21, aValues.size());
            assertTrue(aValues.contains(-3000L));
            assertEquals(Collections.singleton(-3000L), values(aTable.lookUpByKey(element(77, -1)), 77));
            aTable.stop();
            aSet.start();
            assertTrue(aSet.contains(element(77, -1)));
            assertFalse(aSet.contains(element(9, -1)));
            aSet.stop();
            // Key 77 is present only through the large element, which must be read back from disk.
            assertEquals(Set.of(0L, 1L, 2L, 3L, 4L, 77L), keys(aSet.keys()));
        }
        finally {
            aTable.dispose();
            aSet.dispose();
            aContext.dispose();
        }
        assertReleased(aContext);
    }

    @Nested
    class Set_ {

        @Test
        void putIfAbsentTellsNewKeysInMemory() throws IOException {
            // 500 puts over 300 keys within 400 blocks must not spill.
            assertEquals(0, checkSet(400, 500, 300, true));
        }

        @Test
        void putIfAbsentTellsNewKeysAcrossSpills() throws IOException {
            // A key seen before a spill is found on disk; a put that spills to make room for its
            // own element still records it.
            assertTrue(checkSet(30, 2000, 300, true) > 0);
        }

        @Test
        void putIfAbsentUnderATightBudget() throws IOException {
            // 3000 puts over 1000 keys in 8 blocks must spill more than ten times.
            assertTrue(checkSet(8, 3000, 1000, true) > 10);
        }

        @Test
        void putKeepsOneElementPerKeyAcrossSpills() throws IOException {
            // Same load as above, but with plain put, so duplicates are stored and must still
            // yield each key once.
            assertTrue(checkSet(8, 3000, 1000, false) > 10);
        }

        @Test
        void fewKeysPutManyTimes() throws IOException {
            // Each of the 5 keys is put about 600 times, and putIfAbsent must report true only for
            // its first put.
            checkSet(16, 3000, 5, true);
        }
    }
}
