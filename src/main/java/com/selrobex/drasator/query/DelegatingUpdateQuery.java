/*
 * Wraps another update query and forwards every call to it, so a subclass overrides only what it
 * changes. Setters write to the wrapped query and return this wrapper, which keeps chained calls
 * on the subclass. Unlike the read wrapper it has no limit, offset or profile, and its results are
 * Void. The no-argument execute and explain go straight to the delegate, so a subclass that
 * changes either must override both forms.
 */
package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryExecutionFailure;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * An update query that delegates to another one; subclasses override what they change.
 */
public abstract class DelegatingUpdateQuery implements UpdateQuery {

	/**
	 * The only state of the wrapper: all settings are read from and written to this query.
	 */
	private final UpdateQuery mQuery;

	protected DelegatingUpdateQuery(final UpdateQuery theQuery) {
		mQuery = theQuery;
	}

	/**
	 * @return the query this one delegates to
	 */
	protected UpdateQuery getDelegate() {
		return mQuery;
	}

	@Override
	public String getID() {
		return mQuery.getID();
	}

	@Override
	public String getQueryString() {
		return mQuery.getQueryString();
	}

	@Override
	public String getBaseIRI() {
		return mQuery.getBaseIRI();
	}

	@Override
	public Dataset getDataset() {
		return mQuery.getDataset();
	}

	/**
	 * Returns UpdateQuery because UpdateQuery narrows dataset, so a chain continues on this
	 * wrapper with its type kept.
	 */
	@Override
	public UpdateQuery dataset(final Dataset theDataset) {
		mQuery.dataset(theDataset);
		return this;
	}

	@Override
	public Map<String, Value> getParameters() {
		return mQuery.getParameters();
	}

	/**
	 * The parameter overloads return Query<Void> because UpdateQuery narrows only dataset and
	 * timeout, so a caller chaining after a parameter needs a cast to get UpdateQuery back.
	 */
	@Override
	public Query<Void> parameter(final String theName, final Object theObj) {
		mQuery.parameter(theName, theObj);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final Value theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final URI theURI) {
		mQuery.parameter(theName, theURI);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final int theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final long theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final float theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final double theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final short theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final boolean theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final byte theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final String theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final Date theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> parameter(final String theName, final GregorianCalendar theValue) {
		mQuery.parameter(theName, theValue);
		return this;
	}

	@Override
	public Query<Void> hint(final String theName, final String theValue) {
		mQuery.hint(theName, theValue);
		return this;
	}

	@Override
	public Map<String, String> getHints() {
		return mQuery.getHints();
	}

	@Override
	public long getTimeout() {
		return mQuery.getTimeout();
	}

	/**
	 * Narrowed like dataset; the value is stored in the delegate and read back through getTimeout.
	 */
	@Override
	public UpdateQuery timeout(final long theTimeout) {
		mQuery.timeout(theTimeout);
		return this;
	}

	/**
	 * The monitor is set on the delegate, and getMonitor reads it back from there.
	 */
	@Override
	public void setMonitor(final ExecutionMonitor theMonitor) {
		mQuery.setMonitor(theMonitor);
	}

	@Override
	public ExecutionMonitor getMonitor() {
		return mQuery.getMonitor();
	}

	/**
	 * Forwards to the delegate's execute() rather than this.execute(OnQueryEnd.noop()), so an
	 * override of the handler form alone does not affect this call.
	 */
	@Override
	public Void execute() throws QueryExecutionFailure {
		return mQuery.execute();
	}

	@Override
	public Void execute(final OnQueryEnd theHandler) throws QueryExecutionFailure {
		return mQuery.execute(theHandler);
	}

	/**
	 * Forwarded directly in the same way, not through this.explain(false).
	 */
	@Override
	public String explain() throws QueryExecutionFailure {
		return mQuery.explain();
	}

	@Override
	public String explain(final boolean theVerbose) throws QueryExecutionFailure {
		return mQuery.explain(theVerbose);
	}

	/**
	 * The text of the query, as the wrapped query renders it (the query managers list it by this).
	 */
	@Override
	public String toString() {
		return mQuery.toString();
	}
}
