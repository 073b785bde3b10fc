package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An iterator implementation that wraps a {@link SelectQueryResult}.
 *
 */
public final class TupleQueryResultIterator implements BindingSetIterator, CloseableIterator<BindingSet> {

	/**
	 * The wrapped tuple query results
	 */
	private final SelectQueryResult mResult;

	/**
	 * Construct a new {@link CloseableIterator} on {@code theResult}.
	 *
	 * @param theResult the result to wrap
	 */
	public TupleQueryResultIterator(final SelectQueryResult theResult) {
		mResult = theResult;
		// Registers this iterator as an open resource. close() must be called so that markReleased
		// balances this call.
		Disposables.markCreated(this);
	}

	/**
	 * <p>Get the next result from the underlying result set.</p>
	 * <p>{@inheritDoc}</p>
	 *
	 * @return the next binding set
	 * @throws QueryExecutionFailure if reading the result fails
	 */
	@Override
	public BindingSet next() throws QueryExecutionFailure {
		return mResult.next();
	}

	/**
	 * <p>Check to see if there are more results available.</p>
	 * <p>{@inheritDoc}
	 *
	 * @return true if there are more results
	 */
	@Override
	public boolean hasNext() throws QueryExecutionFailure {
		return mResult.hasNext();
	}

	@Override
	public void close() throws QueryExecutionFailure {
		// The release is recorded before the result is closed, so it is still recorded if
		// mResult.close() throws.
		Disposables.markReleased(this);
		mResult.close();
	}

	@Nonnull
	@Override
	public List<String> variables() throws QueryExecutionFailure {
		return mResult.variables();
	}
}
