/*
 * Holds an update's text and base for a connection, and on execute hands itself to the
 * connection's update path. The reasoning setter is overridden only to return UpdateQuery, so
 * calls can chain.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.UpdateQuery;

/**
 * An update query run through a connection.
 */
public class UpdateQueryImpl extends AbstractConnectionQuery<Void> implements UpdateQuery {

	public UpdateQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public UpdateQuery reasoning(final boolean theReasoning) {
		super.reasoning(theReasoning);
		return this;
	}

	@Override
	public Void execute() throws DrasatorException {
		// An update has no result, so execute always returns null for its Void type.
		mConn.executeUpdate(this);
		return null;
	}
}
