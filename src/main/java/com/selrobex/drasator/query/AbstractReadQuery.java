package com.selrobex.drasator.query;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>An extension of {@link AbstractQuery} which adds support for standard read query semantics, such as SPARQL read-only queries, and allows for providing support for the {@link ReadQuery} interface.</p>
 */
public abstract class AbstractReadQuery<T extends QueryResult<?>> extends AbstractQuery<T> implements ReadQuery<T> {

	/**
	 * The offset
	 */
	private long mOffset = -1;

	/**
	 * The limit
	 */
	private long mLimit = -1;

	/**
	 * <p>Create a new {@link AbstractReadQuery} with the specified ID, query string, and base URI</p>
	 *
	 * @param theID             the ID for this query
	 * @param theQueryStr       the query string
	 * @param theBaseURI        the base URI
	 */
	protected AbstractReadQuery(final String theID, final String theQueryStr, final String theBaseURI) {
		// Only forwards to the parent constructor; offset and limit start at -1 until a builder
		// call replaces them.
		super(theID, theQueryStr, theBaseURI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractReadQuery<T> dataset(final Dataset theDataset) {
		// The cast narrows the inherited return type so chained calls stay on AbstractReadQuery.
		// It throws ClassCastException if the parent returns an object of another class.
		return (AbstractReadQuery<T>)super.dataset(theDataset);
	}

	/**
	 * Stores the value as given, with no range check, and returns this for chaining. If this is
	 * never called, the limit stays -1.
	 */
	@Override
	public ReadQuery<T> limit(final long theLimit) {
		mLimit = theLimit;

		return this;
	}

	/**
	 * Stores the value as given, with no range check, and returns this for chaining. If this is
	 * never called, the offset stays -1.
	 */
	@Override
	public ReadQuery<T> offset(final long theOffset) {
		mOffset = theOffset;

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Rebuilds the text on every call from the current offset, limit, parameters and dataset,
		// so it reflects any builder calls made after creation.
		return SPARQLUtil.toQuery(getQueryString(), null, mOffset, mLimit, getParameters(), getDataset());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final Value theValue) {
		// Every parameter overload casts the parent's result so callers can keep chaining
		// ReadQuery methods. The cast fails with ClassCastException if the parent returns a
		// non-ReadQuery.
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final Object theObj) {
		return (ReadQuery<T>)super.parameter(theName, theObj);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final URI theURI) {
		return (ReadQuery<T>)super.parameter(theName, theURI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final boolean theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final byte theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final Date theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final double theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final float theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final GregorianCalendar theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final int theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final long theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final short theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> parameter(final String theName, final String theValue) {
		return (ReadQuery<T>)super.parameter(theName, theValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReadQuery<T> timeout(final long theValue) {
		return (ReadQuery<T>)super.timeout(theValue);
	}

	/**
	 * Returns -1 when offset was never set.
	 */
	@Override
	public long offset() {
		return mOffset;
	}

	@Override
	public long limit() {
		// Returns -1 when limit was never set.
		return mLimit;
	}
}
