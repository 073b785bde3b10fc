/*
 * Checks that a sorted, unlimited buffer made with 256 keeps an equal element added after sorting:
 * 10,000 distinct integers plus a second 5 must give a size of 10,001.
 */
package com.selrobex.common.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

public class BufferListsTest {

    @Test
    public void largeSortedBufferKeepsAnAddedEqualElement() {
        final ExtendedBufferList<Integer> aBuffer = BufferLists.sortedUnlimited(256);
        for (int i = 0; i < 10000; i++) {
            aBuffer.add(i);
        }
        aBuffer.sort(Comparator.naturalOrder());
        aBuffer.add(5);

        assertEquals(10001, aBuffer.size());
    }
}
