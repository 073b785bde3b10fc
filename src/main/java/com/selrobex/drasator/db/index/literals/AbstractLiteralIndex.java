/*
 * Keeps the state of a literal index in an AtomicReference: setState is a compare-and-set that
 * fails when another thread changed the state first, and markDirty overwrites any state.
 */
package com.selrobex.drasator.db.index.literals;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the literal indexes: keeps the state of the index.
 */
abstract class AbstractLiteralIndex implements LiteralIndex {

	private final AtomicReference<LiteralIndexState> mState;

	protected AbstractLiteralIndex(final LiteralIndexState theState) {
		mState = new AtomicReference<>(theState);
	}

	@Override
	public LiteralIndexState getState() {
		return mState.get();
	}

	/**
	 * Changes the state only when it is the expected one
	 */
	@Override
	public boolean setState(final LiteralIndexState thePrevState, final LiteralIndexState theNewState) {
		return mState.compareAndSet(thePrevState, theNewState);
	}

	@Override
	public void markDirty() {
		// This write is unconditional, so once it runs, a setState that expects CLEAN or STALE
		// fails.
		mState.set(LiteralIndexState.DIRTY);
	}
}
