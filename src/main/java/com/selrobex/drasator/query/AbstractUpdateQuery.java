/*
 * Narrows the fluent dataset and timeout setters of the shared query base, so that chained calls
 * on an update query keep the UpdateQuery type while its result type stays Void.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.query.Dataset;

/**
 * Base of the {@link UpdateQuery} implementations.
 */
public abstract class AbstractUpdateQuery extends AbstractQuery<Void> implements UpdateQuery {

	protected AbstractUpdateQuery(final String theID, final String theQueryStr, final String theBaseURI) {
		super(theID, theQueryStr, theBaseURI);
	}

	@Override
	public UpdateQuery dataset(final Dataset theDataset) {
		// The cast holds only if the superclass returns this object; any other returned query
		// throws ClassCastException.
		return (UpdateQuery) super.dataset(theDataset);
	}

	@Override
	public UpdateQuery timeout(final long theTimeout) {
		return (UpdateQuery) super.timeout(theTimeout);
	}
}
