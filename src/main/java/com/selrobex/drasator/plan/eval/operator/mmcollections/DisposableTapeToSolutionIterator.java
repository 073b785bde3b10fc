/*
 * Wraps the tape-backed solution iterator with a closed flag. The flag makes close idempotent,
 * makes hasNext false once closed and makes reset an error.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.memory.structure.TapeIterator;

import java.util.function.Supplier;

/**
 * A {@link TapeToSolutionIterator} that is released exactly once: closing it more than once
 * releases its tape iterator only the first time, and once closed it is empty and cannot be reset.
 * Each iterator over a memory-managed sequence gets its own instance and its own solution IO.
 *
 * @param <I> the type of the tape iterators
 */
final class DisposableTapeToSolutionIterator<I extends TapeIterator> extends TapeToSolutionIterator<I> {

	private boolean mClosed = false;

	DisposableTapeToSolutionIterator(final Supplier<? extends I> theGetCursor, final ElementIO<? extends Solution> theIO) {
		super(theGetCursor, theIO);
	}

	@Override
	public void reset() {
		if (mClosed) {
			throw new IllegalStateException("The iterator is closed");
		}
		super.reset();
	}

	@Override
	public void close() {
		if (!mClosed) {
			// The flag is set before super.close(), so a second close does not release again even
			// if the first one throws.
			mClosed = true;
			super.close();
		}
	}

	@Override
	public boolean hasNext() {
		// Tested before delegating, so a closed iterator never touches its released tape iterator.
		return !mClosed && super.hasNext();
	}
}
