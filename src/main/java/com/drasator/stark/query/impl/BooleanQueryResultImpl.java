/*
 * Wraps a single boolean answer as a one-element iterator. hasNext is true until next has returned
 * the value or close has been called. reset clears both flags, so the same answer can be read
 * again.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.query.BooleanQueryResult;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A {@link BooleanQueryResult} wrapper around a boolean value. Implements {@link java.util.Iterator} semantics
 * over the single result value.
 */
public final class BooleanQueryResultImpl implements BooleanQueryResult {

    private final boolean mResult;

    private boolean mClosed = false;
    private boolean mConsumed = false;

    public BooleanQueryResultImpl(boolean theResult) {
        mResult = theResult;
    }

    public void reset() {
        mConsumed = false;
        mClosed = false;
    }

    @Override
    public void close() {
        mClosed = true;
    }

    @Override
    public boolean hasNext() {
        return !mConsumed && !mClosed;
    }

    @Override
    public Boolean next() {
        // Only the closed flag is checked, so calling next on a closed result throws
        // IllegalStateException.
        Preconditions.checkState(!mClosed);
        try {
            return mResult;
        } finally {
            // Set in finally, so the value is marked consumed as it is returned.
            mConsumed = true;
        }
    }
}
