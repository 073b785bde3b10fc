/*
 * Holds a plan query's text and base for a connection, and on execute hands itself to the
 * connection's select-plan path. The reasoning setter is overridden only to return
 * SelectPlanQuery, so calls can chain on this type.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.drasator.stark.query.SelectQueryResult;

/**
 * A query plan run through a connection.
 */
public class SelectPlanQueryImpl extends AbstractConnectionReadQuery<SelectQueryResult> implements SelectPlanQuery {

	/**
	 * The connection given here is the one execute later runs through.
	 */
	public SelectPlanQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public SelectPlanQuery reasoning(final boolean theReasoning) {
		super.reasoning(theReasoning);
		return this;
	}

	@Override
	public SelectQueryResult execute() throws DrasatorException {
		// The whole query object is passed, so the connection reads the text, base and reasoning
		// setting from it.
		return mConn.executeSelectPlan(this);
	}
}
