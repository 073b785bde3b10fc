/*
 * Ties a query to the connection that created it: the constructor copies the connection's schema
 * into the query, the timeout is held here, and explain hands the query itself to the connection.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Query;

/**
 * A query run through a connection, which it was created by. It keeps the timeout of the query; running and
 * explaining go to the connection.
 */
public abstract class AbstractConnectionQuery<T> extends AbstractQuery<T> {

	/**
	 * The connection that runs the query
	 */
	protected final AbstractConnection mConn;

	/**
	 * The timeout in milliseconds, {@link Query#NO_TIMEOUT} if none is set
	 */
	private long mTimeout = NO_TIMEOUT;

	/**
	 * Package-private, so only classes in this package create connection queries.
	 */
	AbstractConnectionQuery(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theQueryStr, theBase);
		mConn = theConnection;
		// a query reasons with the schema of its connection unless told otherwise
		schema(theConnection.getSchema());
	}

	@Override
	public long timeout() {
		return mTimeout;
	}

	/**
	 * Any value is stored as given, and the setter returns this for chaining.
	 */
	@Override
	public Query<T> timeout(final long theTimeout) {
		mTimeout = theTimeout;
		return this;
	}

	@Override
	public String explain(final Options theOptions) throws DrasatorException {
		return mConn.explain(this, theOptions);
	}
}
