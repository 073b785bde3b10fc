/*
 * A first-in first-out queue of longs over an HPPC LongArrayDeque: values go in at the tail and
 * come out at the head.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.LongArrayDeque;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;

import java.util.NoSuchElementException;

/**
 * A {@link LongFIFOQueue} on the heap.
 */
public final class MemoryLongQueue implements LongFIFOQueue {

	private final LongArrayDeque mQueue = new LongArrayDeque();

	@Override
	public void add(final long theValue) {
		mQueue.addLast(theValue);
	}

	@Override
	public long poll() {
		// Polling an empty queue throws NoSuchElementException, as next does on a finished
		// iterator.
		if (mQueue.isEmpty()) {
			throw new NoSuchElementException();
		}
		return mQueue.removeFirst();
	}

	@Override
	public boolean isEmpty() {
		return mQueue.isEmpty();
	}

	@Override
	public void clear() {
		mQueue.clear();
	}

	@Override
	public void close() {
		// release drops the deque's buffers, while clear keeps them for reuse.
		mQueue.release();
	}
}
