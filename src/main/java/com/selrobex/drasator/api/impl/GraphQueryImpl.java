/*
 * Runs a graph query by handing it to its connection, which returns the statement result.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.drasator.stark.query.GraphQueryResult;

/**
 * A construct or describe query run through a connection.
 */
public class GraphQueryImpl extends AbstractConnectionReadQuery<GraphQueryResult> implements GraphQuery {

	public GraphQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public GraphQuery reasoning(final boolean theReasoning) {
		// Calls the shared reasoning setter and returns this, keeping the GraphQuery type for
		// chaining.
		super.reasoning(theReasoning);
		return this;
	}

	@Override
	public GraphQueryResult execute() throws DrasatorException {
		// The connection's result is returned as is.
		return mConn.executeGraph(this);
	}
}
