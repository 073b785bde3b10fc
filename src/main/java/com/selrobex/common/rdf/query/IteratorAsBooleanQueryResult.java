/*
 * Exposes a closeable iterator of booleans as a boolean query result that yields exactly one
 * value: the wrapped iterator's first element, or false if it has none. The success callback runs
 * after that single read, and any failure is mapped through the error function.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.query.BooleanQueryResult;

import java.util.function.Function;

/**
 * A boolean result which wraps a single object iterator
 */
public final class IteratorAsBooleanQueryResult extends IteratorAsQueryResult<Boolean> implements BooleanQueryResult {

	public IteratorAsBooleanQueryResult(CloseableIterator<Boolean> theIterator, Runnable theOnEnd, Runnable theOnSuccess,
	                                    Function<Exception, RuntimeException> theOnFailure) {
		super(theIterator, theOnEnd, theOnSuccess, theOnFailure);
	}

	@Override
	public Boolean computeNext() {
		// Defaults to false so an empty wrapped iterator still yields one answer.
		Boolean result = Boolean.FALSE;
		if (!mConsumed) {
			mConsumed = true;
			try {
				if (mIter.hasNext()) {
					result = mIter.next();
				}
				mOnSuccess.run();
				return result;
			} catch (Exception e) {
				throw mOnError.apply(e);
			}
		}

		// Every call after the first ends iteration.
		return endOfData();
	}
}
