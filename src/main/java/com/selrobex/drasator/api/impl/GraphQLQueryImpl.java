/*
 * Holds one GraphQL query string together with its settings: an id, a schema name, a reasoning
 * flag, a timeout, named variable bindings and string hints. Every setter changes this object and
 * returns it, so calls can be chained. execute() and explain() pass the whole object to the
 * GraphQLExecutor, which reads these settings through the getters. As a result, only values set
 * before one of those calls can take effect.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import graphql.ExecutionResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

public class GraphQLQueryImpl implements GraphQLQuery {

	/**
	 * The executor that execute() and explain() delegate to, always passing this query object as
	 * the argument.
	 */
	protected final GraphQLExecutor mConn;

	private String mID = "";
	protected final String mQuery;
	/**
	 * Named variables filled by every parameter(...) overload, with primitives boxed. HashMap.put
	 * replaces the value when a name is repeated, so the last call wins. variables() returns this
	 * live map, not a copy, so callers can modify it directly.
	 */
	protected final Map<String, Object> mBindings = Maps.newHashMap();
	protected final Map<String, String> mHints = Maps.newHashMap();
	protected boolean mReasoning;
	protected String mSchema;

	/**
	 * Starts at -1 and changes only through timeout(long).
	 */
	private long mTimeout = -1;

	public GraphQLQueryImpl(final GraphQLExecutor theConnection, final boolean isReasoning, final String theQueryStr) {
		mQuery = theQueryStr;
		mConn = theConnection;
		mReasoning = isReasoning;
	}

	@Override
	public Query<ExecutionResult> id(final String theID) {
		mID = theID;
		return this;
	}

	@Override
	public String getID() {
		return mID;
	}

	@Override
	public String queryString() {
		return mQuery;
	}

	@Override
	public GraphQLQuery schema(String theSchemaName) {
		mSchema = theSchemaName;
		return this;
	}

	@Override
	public String getSchema() {
		return null;
	}

	@Override
	public String schema() {
		return mSchema;
	}

	@Override
	public long timeout() {
		return mTimeout;
	}

	@Override
	public GraphQLQuery timeout(long theTimeout) {
		mTimeout = theTimeout;
		return this;
	}

	@Override
	public GraphQLQuery dataset(final Dataset theDataset) {
		// The dataset is fixed for GraphQL queries, so this always throws instead of returning the
		// query.
		throw new UnsupportedOperationException("GraphQL dataset cannot be modified");
	}

	@Override
	public ExecutionResult execute() throws DrasatorException {
		return mConn.execute(this);
	}

	@Override
	public String explain(final Options theOptions) throws DrasatorException {
		return mConn.explain(this);
	}

	@Override
	public GraphQLQuery reasoning(boolean theReasoning) {
		mReasoning = theReasoning;
		return this;
	}

	@Override
	public boolean isReasoningEnabled() {
		return mReasoning;
	}


	@Override
	public Map<String, Value> parameters() {
		// Always empty, because GraphQL bindings are reported through variables() rather than
		// here.
		return ImmutableMap.of();
	}


	@Override
	public Map<String, Object> variables() {
		return mBindings;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final Value theValue) {
		// Stored as the Value object itself, without conversion, alongside the boxed primitives
		// and other objects in the same map.
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final int theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final long theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final float theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final double theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final short theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final boolean theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final byte theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final String theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final Date theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final GregorianCalendar theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final URI theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public GraphQLQuery parameter(final String theName, final Object theValue) {
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	@Nonnull
	public GraphQLQuery hint(@Nonnull final String theName, final String theValue) {
		// A null value removes the hint instead of storing null. This keeps mHints free of null
		// values, which ImmutableMap.copyOf in hints() would reject.
		if (theValue == null) {
			mHints.remove(theName);
		}
		else {
			mHints.put(theName, theValue);
		}
		return this;
	}

	@Override
	public Map<String, String> hints() {
		// Returns a snapshot, so later hint(...) calls do not change a map that was already
		// returned.
		return ImmutableMap.copyOf(mHints);
	}
}
