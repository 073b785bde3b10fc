/*
 * Builds LongOptimizedSortableArrayImpl instances that each order elements by one long read at a
 * set offset inside them. The first test shares a 64-block context among a descending array, an
 * ascending array ordered by absolute value and an empty array, checking full iteration and skipTo
 * on each, and shows a comparator that is not inlined is refused at construction; all blocks must
 * be back at the end. The second test squeezes fifty 16-byte elements into eight blocks and orders
 * them by their second long.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.NativeOrderReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The orders of a sorted array held in memory: descending, and by an inlined comparator (which
 * sorts through the byte accessor sorter instead of the single-long one); skipping in each; an
 * empty array; and an array partly spilled, ordered by a long inside its elements.
 */
class LongOptimizedSortableArrayImplTest {

    /**
     * A duplicate 12, a zero and negatives, so descending order has a tie and absolute-value order
     * differs from numeric order.
     */
    private static final long[] VALUES = {5, -3, 12, 0, -7, 12, 8, -1};

    @TempDir
    File mDir;

    /**
     * Orders by absolute value; inlined, so the array may sort by it.
     */
    private static final LongComparator BY_ABSOLUTE_VALUE = new LongComparator() {
        @Override
        public int compare(long theLeftValue, long theRightValue) {
            // Ties such as the two 12s compare equal, so their relative order is left open.
            return Long.compare(Math.abs(theLeftValue), Math.abs(theRightValue));
        }

        @Override
        public boolean isInlined() {
            return true;
        }
    };

    /**
     * Offset 0, since each element is the single long written by ofLongs.
     */
    private LongOptimizedSortableArray array(MemoryContext theContext, SortOrder theOrder, LongComparator theComparator) throws IOException {
        final LongOptimizedSortableArray aArray = new LongOptimizedSortableArrayImpl(256, theContext, theOrder, theComparator, OperationTracker.DEFAULT);
        aArray.createArray();
        aArray.setComparableLongOffset(0);
        for (long aValue : VALUES) {
            aArray.append(NativeOrderReader.ofLongs(aValue));
        }
        return aArray;
    }

    private static List<Long> values(TapeIterator theIterator) {
        final List<Long> aValues = new ArrayList<>();
        while (theIterator.hasNext()) {
            // Reads without repositioning, so each fresh element's first long is taken as its
            // value.
            aValues.add(((TapeElementInput) theIterator.next()).readLong());
        }
        theIterator.close();
        return aValues;
    }

    @Test
    void ordersAndSkippingInMemory() throws IOException {
        final MemoryContext aContext = new MemoryContext(MemoryPoolMonitor.create(64 * MemoryBlock.computeTotalBlockSize(64), 0), 64, false, mDir, 0, 0, 1, false);

        final LongOptimizedSortableArray aDescending = array(aContext, SortOrder.DESC, LongComparator.DEFAULT);
        // Descending numeric order: the two 12s first, down to -7.
        assertEquals(List.of(12L, 12L, 8L, 5L, 0L, -1L, -3L, -7L), values(aDescending.getTapeIterator()));
        final LongOptimizedSkippingIterator aSkipping = aDescending.getSkippingTapeIterator();
        // skipTo(6) stops at the first value at or below 6 in this order, which is 5, and returns
        // true.
        assertTrue(aSkipping.skipTo(6));
        assertEquals(5L, aSkipping.next().readLong());
        // From 5 onward, the first value at or below -2 is -3.
        assertTrue(aSkipping.skipTo(-2));
        assertEquals(-3L, aSkipping.next().readLong());
        // No value lies at or below -8, so skipTo returns false.
        assertFalse(aSkipping.skipTo(-8));
        aSkipping.close();
        aDescending.dispose();

        final LongOptimizedSortableArray aByAbsolute = array(aContext, SortOrder.ASC, BY_ABSOLUTE_VALUE);
        // Absolute-value order is 0, -1, -3, 5, -7, 8, 12, 12; only the non-decreasing absolute
        // values are checked.
        final List<Long> aAbsolute = values(aByAbsolute.getTapeIterator());
        assertEquals(VALUES.length, aAbsolute.size());
        for (int i = 1; i < aAbsolute.size(); i++) {
            assertTrue(Math.abs(aAbsolute.get(i - 1)) <= Math.abs(aAbsolute.get(i)), aAbsolute.toString());
        }
        final LongOptimizedSkippingIterator aAbsoluteSkipping = aByAbsolute.createSkippingTapeIterator();
        // Compared by absolute value: the first element whose absolute value is at least 6 is -7.
        assertTrue(aAbsoluteSkipping.skipTo(-6));
        assertEquals(-7L, aAbsoluteSkipping.next().readLong());
        aAbsoluteSkipping.close();
        aAbsoluteSkipping.dispose();
        aByAbsolute.dispose();

        // a comparator that is not inlined cannot order an array by itself
        final LongComparator aNotInlined = (theLeft, theRight) -> Long.compare(theRight, theLeft);
        // The refusal comes from the constructor, before createArray could be called.
        assertThrows(IllegalStateException.class, () -> new LongOptimizedSortableArrayImpl(256, aContext, SortOrder.ASC, aNotInlined, OperationTracker.DEFAULT));

        // Created but never appended to: iteration is empty and skipTo(0) finds nothing.
        final LongOptimizedSortableArray aEmpty = new LongOptimizedSortableArrayImpl(256, aContext, SortOrder.ASC, LongComparator.DEFAULT, OperationTracker.DEFAULT);
        aEmpty.createArray();
        assertFalse(aEmpty.getTapeIterator().hasNext());
        assertFalse(aEmpty.getSkippingTapeIterator().skipTo(0));
        aEmpty.dispose();

        // All arrays disposed and their iterators closed, so no block of the shared context is in
        // use.
        assertEquals(0, aContext.getMemoryBlockPool().getUsed());
    }

    @Test
    void independentIteratorAfterSpillingOrdersByTheLongAtTheOffset() throws IOException {
        // Eight 64-byte blocks, 512 payload bytes, against fifty 16-byte elements, 800 bytes, so
        // part of the array spills before sorting.
        final MemoryContext aContext = new MemoryContext(MemoryPoolMonitor.create(8 * MemoryBlock.computeTotalBlockSize(64), 0), 64, false, mDir, 0, 0, 1, false);
        final LongOptimizedSortableArray aArray = new LongOptimizedSortableArrayImpl(256, aContext, SortOrder.ASC, LongComparator.DEFAULT, OperationTracker.DEFAULT);
        aArray.createArray();
        // Offset 8 picks the second long of each element as the sort key.
        aArray.setComparableLongOffset(8);
        // elements [id][key], sorted by the key: the ids ascend while the keys descend
        for (long i = 0; i < 50; i++) {
            // Element i is [i, 100 - i], so keys run from 100 down to 51 and ascending key order
            // reverses the ids.
            aArray.append(NativeOrderReader.ofLongs(i, 100 - i));
        }
        final TapeIterator aIterator = aArray.createTapeIterator();
        final List<Long> aIds = new ArrayList<>();
        while (aIterator.hasNext()) {
            aIds.add(((TapeElementInput) aIterator.next()).readLong());
        }
        aIterator.close();
        // Expected ids 49, 48, down to 0: id 49 carries the smallest key, 51.
        assertEquals(LongStream.rangeClosed(0, 49).map(i -> 49 - i).boxed().collect(Collectors.toList()), aIds);
        aArray.dispose();
    }
}
