/*
 * Runs a path query by handing it to its connection, which returns the path results.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.common.rdf.query.PathQueryResult;

/**
 * A path query run through a connection.
 */
public class PathQueryImpl extends AbstractConnectionReadQuery<PathQueryResult> implements PathQuery {

	public PathQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public PathQuery reasoning(final boolean theReasoning) {
		// Reuses the shared reasoning setter and returns this, so chaining keeps the PathQuery
		// type.
		super.reasoning(theReasoning);
		return this;
	}

	@Override
	public PathQueryResult execute() throws DrasatorException {
		// Returned as the connection gives it.
		return mConn.executePaths(this);
	}
}
