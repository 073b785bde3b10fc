/*
 * Fills an AggregatorResultStorage with 2000 elements of varying length in a pool of six 128-byte
 * blocks so it must spill, then checks reading in order and jumping to addresses. Each element
 * carries its index as its first long, so every read can be checked against its position.
 * Addresses are computed while appending and later handed to gotoAddress; the test ends by
 * checking all blocks are back and the spill directory is empty.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.memory.NativeOrderReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The result storage appends elements, spills them beyond its budget, and reads them back in order,
 * from any element's address too: addresses run over the spilled bytes, then the memory's.
 */
class AggregatorResultStorageTest {

    @TempDir
    File mSpillingDir;

    /**
     * Lengths cycle through 8, 16, 24, 32 and 40 bytes: index 7 gives 8 * (1 + 2) = 24.
     */
    private static int length(int theIndex) {
        return Long.BYTES * (1 + theIndex % 5);
    }

    /**
     * Rewinds first because the element may already have been read from; the index is its first
     * long.
     */
    private static long read(HashTableTapeElementInput theElement) throws IOException {
        theElement.setPosition(0);
        return theElement.readLong();
    }

    @Test
    void readsBackInOrderAndFromAnyAddressAfterSpilling() throws IOException {
        final MemoryContext aContext = new MemoryContext(MemoryPoolMonitor.create(6 * MemoryBlock.computeTotalBlockSize(128), 0), 128, false,
                                                         mSpillingDir, 0, 0, 1, false);
        // A one-element array so the anonymous tracker can increment the count from inside its
        // method.
        final int[] aSpills = {0};
        final OperationTracker aTracker = new OperationTracker() {
            @Override
            public void onDone(OperationType theOperationType) {
                if (theOperationType == OperationType.SPILLING) {
                    aSpills[0]++;
                }
            }
        };
        final AggregatorResultStorage aStorage = new AggregatorResultStorage(256, aContext, aTracker);
        final int aCount = 2000;
        final List<Long> aAddresses = new ArrayList<>();
        try {
            aStorage.createArray();
            long aAddress = 0;
            for (int i = 0; i < aCount; i++) {
                final ByteBuffer aBuffer = ByteBuffer.allocate(length(i)).order(ByteOrder.nativeOrder());
                aBuffer.putLong(i);
                aStorage.append(new NativeOrderReader(aBuffer.array()));
                // Each element takes eight bytes beyond its payload in the address space: element
                // 0 is at 0, element 1 at 0 + 8 + 8 = 16, element 2 at 16 + 8 + 16 = 40.
                aAddresses.add(aAddress);
                aAddress += Long.BYTES + length(i);
            }
            assertTrue(aSpills[0] > 0, "six blocks do not hold the elements");

            final ConventionalAddressableTapeIterator<HashTableTapeElementInput> aIterator = aStorage.getTapeIterator();
            int aRead = 0;
            while (aIterator.hasNext()) {
                final HashTableTapeElementInput aElement = aIterator.next();
                // The reported length is the payload only, without those eight bytes.
                assertEquals(length(aRead), aElement.getElementLength());
                assertEquals(aRead, read(aElement));
                aRead++;
            }
            assertEquals(aCount, aRead);

            // on disk (first, middle) and in memory (last): the element, then the following ones
            for (int aIndex : new int[]{0, 1000, 1500, aCount - 2}) {
                aIterator.reset();
                aIterator.gotoAddress(aAddresses.get(aIndex));
                assertEquals(aIndex, read(aIterator.next()));
                assertEquals(aIndex + 1, read(aIterator.next()));
            }
            assertFalse(aIterator.hasNext());
            aIterator.close();
        }
        finally {
            // In finally, so blocks and spill files are freed even when an assertion fails; the
            // storage goes before the context it draws from.
            aStorage.dispose();
            aContext.dispose();
        }
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
        assertEquals(0, mSpillingDir.list().length);
    }
}
