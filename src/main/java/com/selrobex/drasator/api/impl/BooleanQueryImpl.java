/*
 * Runs an ask query through its connection and turns the boolean result into a plain value.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.drasator.stark.query.BooleanQueryResult;

/**
 * An ask query run through a connection.
 */
public class BooleanQueryImpl extends AbstractConnectionReadQuery<Boolean> implements BooleanQuery {

	public BooleanQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public BooleanQuery reasoning(final boolean theReasoning) {
		// Returns this as a BooleanQuery to keep chaining.
		super.reasoning(theReasoning);
		return this;
	}

	@Override
	public Boolean execute() throws DrasatorException {
		try (BooleanQueryResult aResult = mConn.executeAsk(this)) {
			// An empty result counts as false; the try block closes the result even when reading
			// it fails.
			return aResult.hasNext() && aResult.next();
		}
	}
}
