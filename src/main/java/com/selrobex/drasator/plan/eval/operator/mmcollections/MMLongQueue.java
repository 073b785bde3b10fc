/*
 * A FIFO queue of longs built on two memory-managed deques. add only touches the input, and poll
 * drains the input into the output only when the output is empty. Both deques share the memory
 * context and the tracker, and close disposes both at most once.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongDeque;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.queue.LongDequeImpl;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

/**
 * A memory-managed {@link LongFIFOQueue} (values spill to disk when the memory blocks run out),
 * made of two memory-managed stacks: values are pushed on an input stack, and polled from an output
 * stack which, whenever it is empty, is refilled by moving the whole input stack onto it, reversing
 * its order. Each value is moved once, so adding and polling take constant amortized time.
 */
public final class MMLongQueue implements LongFIFOQueue {

	private final LongDeque mInput;

	private final LongDeque mOutput;

	/**
	 * Makes close idempotent; no other method reads it.
	 */
	private boolean mDisposed = false;

	private MMLongQueue(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final OperationTracker theTracker) {
		mInput = new LongDequeImpl(theSpillingBufferSize, theMemoryContext, null, theTracker);
		mOutput = new LongDequeImpl(theSpillingBufferSize, theMemoryContext, null, theTracker);
		mInput.createQueue();
		mOutput.createQueue();
	}

	/**
	 * A factory of empty queues using the given memory.
	 *
	 * @param theMemoryTypeUsageStrategy accepted for symmetry with the other memory-managed
	 *                                   collections; the stacks always use the memory of the context
	 */
	public static Supplier<LongFIFOQueue> factory(final int theSpillingBufferSize,
	                                              final MemoryContext theMemoryContext,
	                                              final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
	                                              final OperationTracker theTracker) {
		// The memory type strategy is not passed on, and each call of the supplier builds fresh
		// deques.
		return () -> new MMLongQueue(theSpillingBufferSize, theMemoryContext, theTracker);
	}

	@Override
	public void add(final long theValue) {
		mInput.add(theValue);
	}

	@Override
	public long poll() {
		// Refilling only when the output is empty keeps every value added after a refill behind
		// all the moved values, and moves each value exactly once.
		if (mOutput.size() == 0) {
			if (mInput.size() == 0) {
				// When both deques are empty, poll throws instead of returning a sentinel, so
				// callers check isEmpty first.
				throw new NoSuchElementException();
			}
			while (mInput.size() > 0) {
				mOutput.add(mInput.poll());
			}
		}
		return mOutput.poll();
	}

	@Override
	public boolean isEmpty() {
		return mInput.size() == 0 && mOutput.size() == 0;
	}

	@Override
	public void clear() {
		mInput.reset();
		mOutput.reset();
	}

	@Override
	public void close() {
		if (!mDisposed) {
			mDisposed = true;
			// The finally disposes the output even when disposing the input throws, and because
			// mDisposed is already set, a second close does nothing.
			try {
				mInput.dispose();
			}
			finally {
				mOutput.dispose();
			}
		}
	}
}
