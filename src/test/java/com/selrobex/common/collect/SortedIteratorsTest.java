/*
 * Checks that closing a multi-threaded sorted union after reading a single element releases its
 * work. Four inputs of 300,000 integers are merged on a two-thread pool, and that pool must then
 * terminate within ten seconds.
 */
package com.selrobex.common.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.selrobex.common.base.CloseableIterator;

public class SortedIteratorsTest {

	@Test
	public void closingAMultiThreadedUnionReadPartlyStopsItsThreads() throws Exception {
		final List<Iterator<Integer>> aInputs = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			aInputs.add(IntStream.range(0, 300_000).boxed().iterator());
		}
		final ExecutorService aExecutor = Executors.newFixedThreadPool(2);
		try (CloseableIterator<Integer> aUnion = SortedIterators.unionMultiThreaded(aInputs, Comparator.naturalOrder(), aExecutor)) {
			// Every input starts at 0 in natural order, so the union's first element is 0.
			assertEquals(0, aUnion.next());
		}
		// shutdown lets running tasks finish, so awaitTermination succeeds only if closing the
		// union ended its tasks.
		aExecutor.shutdown();
		assertTrue(aExecutor.awaitTermination(10, TimeUnit.SECONDS));
	}
}
