/*
 * Holds a select query's text and base for a connection, and on execute hands itself to the
 * connection's select path. The reasoning setter is overridden only to return SelectQuery, so
 * calls can chain on this type.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.drasator.stark.query.SelectQueryResult;

/**
 * A select query run through a connection.
 */
public class SelectQueryImpl extends AbstractConnectionReadQuery<SelectQueryResult> implements SelectQuery {

	public SelectQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public SelectQuery reasoning(final boolean theReasoning) {
		super.reasoning(theReasoning);
		return this;
	}

	@Override
	public SelectQueryResult execute() throws DrasatorException {
		// The whole query object is passed, so the connection reads the text, base and reasoning
		// setting from it.
		return mConn.executeSelect(this);
	}
}
