/*
 * Wraps a connection-backed query with result paging and lets callers stream its results in a
 * chosen serialization. Offset and limit start at -1, which means unset; the fluent setters store
 * any value unchecked and return this query for chaining. execute hands the query and format to
 * the owning connection, and toString renders the query text with the current paging applied.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ReadQuery;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.Dataset;

import java.io.InputStream;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class AbstractConnectionReadQuery<T> extends AbstractConnectionQuery<T> implements ReadQuery<T> {

	/**
	 * Limit/offset for the query results
	 */
	private long mOffset = -1, mLimit = -1;

	/**
	 * Create a new {@link AbstractConnectionReadQuery}.
	 *
	 * @param theConnection the underlying connection.
	 * @param theQueryStr   the query string.
	 * @param theBase       the base IRI to init in the query.
	 */
	AbstractConnectionReadQuery(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public long offset() {
		return mOffset;
	}

	@Override
	public long limit() {
		return mLimit;
	}

	@Override
	public InputStream execute(final FileFormat theFormat) throws DrasatorException {
		// Table output is refused here, so only streamable result formats reach the connection's
		// read call.
		Preconditions.checkArgument(!theFormat.equals(TextTableQueryResultWriter.FORMAT), "Table format not supported by this function, use execute() instead");
		return mConn.executeReadQuery(this, theFormat);
	}

	@Override
	public ReadQuery<T> dataset(final Dataset theDataset) {
		// The cast relies on the superclass setter returning this same query object, which is a
		// ReadQuery.
		return (ReadQuery<T>) super.dataset(theDataset);
	}

	@Override
	public ReadQuery<T> limit(final long theLimit) {
		mLimit = theLimit;
		return this;
	}

	@Override
	public ReadQuery<T> offset(final long theOffset) {
		mOffset = theOffset;
		return this;
	}

	@Override
	public String toString() {
		// Unlike the base rendering, this passes the stored offset and limit, so -1 leaves either
		// one out.
		return SPARQLUtil.toQuery(mQuery, mSchema, mOffset, mLimit, mBindings, dataset());
	}
}
