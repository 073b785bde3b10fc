/*
 * Wraps a closeable iterator so that completion, failure and closing run caller-supplied
 * callbacks. computeNext passes elements through, runs the success callback when the source is
 * exhausted and maps exceptions through the error function. close runs the success callback only
 * if iteration never reached the end or a failure, then hands the source and the close callback to
 * AutoCloser.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.function.Function;

import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * Adapter for converting a {@link CloseableIterator} into a {@link QueryResult}
 */
public abstract class IteratorAsQueryResult<T> extends AbstractIterator<T> implements CloseableIterator<T> {

	final CloseableIterator<T> mIter;

	private boolean mClosed = false;

	final Runnable mOnClose;

	final Runnable mOnSuccess;

	final Function<Exception, RuntimeException> mOnError;

	/**
	 * Set once the end or a failure is reached, so close does not run the success callback a
	 * second time.
	 */
	boolean mConsumed = false;

	public IteratorAsQueryResult(CloseableIterator<T> theIter, Runnable theOnClose, Runnable theOnSuccess) {
		// The default mapping keeps a QueryExecutionFailure as it is and wraps any other exception
		// in a new one.
		this(theIter, theOnClose, theOnSuccess, err -> {
			if (err instanceof QueryExecutionFailure) {
				return (QueryExecutionFailure) err;
			}
			else {
				return new QueryExecutionFailure(err);
			}
		});
	}

	public IteratorAsQueryResult(CloseableIterator<T> theIter, Runnable theOnClose, Runnable theOnSuccess, Function<Exception, RuntimeException> theOnError) {
		mIter = theIter;
		mOnClose = theOnClose;
		mOnSuccess = theOnSuccess;
		mOnError = theOnError;
	}

	@Override
	public void close() throws QueryExecutionFailure {
		// Repeat calls return at once, so the callbacks and the source close run at most once.
		if (mClosed) {
			return;
		}
		mClosed = true;

		try {
			if (!mConsumed) {
				mOnSuccess.run();
			}
		}
		catch (Exception e) {
			throw new QueryExecutionFailure(e);
		}
		finally {
			AutoCloser.close(mIter, mOnClose::run);
		}
	}

	@Override
	protected T computeNext() {
		try {
			if (mIter.hasNext()) {
				return mIter.next();
			}
			else {
				mConsumed = true;
				mOnSuccess.run();
				return endOfData();
			}
		}
		catch (Exception e) {
			mConsumed = true;
			throw mOnError.apply(e);
		}
	}
}
