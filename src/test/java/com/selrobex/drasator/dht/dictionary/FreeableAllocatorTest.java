/*
 * Walks one allocator through a fixed sequence of allocate and free calls in which every expected
 * offset and used size follows from all the earlier steps, so no step can be moved or dropped
 * without changing the expected values after it.
 */
package com.selrobex.drasator.dht.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The allocator hands out space first fit, takes freed ranges back (merging a range freed next to a free one) and
 * grows by whole blocks; its main runs.
 */
public class FreeableAllocatorTest {

	@Test
	public void allocateFreeReuse() {
		final FreeableAllocator aAllocator = new FreeableAllocator(0, 0, 1000);
		assertEquals(0, aAllocator.allocate(100));
		assertEquals(100, aAllocator.allocate(100));

		aAllocator.free(0, 100);
		assertEquals(100, aAllocator.getUsedSize());
		assertEquals(0, aAllocator.allocate(50));
		// too large for the rest of the freed range: taken after the used space
		assertEquals(200, aAllocator.allocate(60));

		// freed next to the free rest (50, 50): one range of 150
		aAllocator.free(100, 100);
		// The freed 100..200 joins the free rest 50..100 into one range from 50 to 200, exactly
		// 150 long, so the request is served from its start.
		assertEquals(50, aAllocator.allocate(150));

		// a range below the smallest free block size is not taken back
		aAllocator.free(0, 10);
		// Used is 100+50+60, minus the 100 freed, plus the 150 taken, which is 260; the space from
		// 260 to 1000 is only 740, too little for the 800 asked next.
		assertEquals(260, aAllocator.getUsedSize());

		// nothing fits: a new block at the end
		assertEquals(1000, aAllocator.allocate(800));

		FreeableAllocator.main(new String[0]);
	}
}
