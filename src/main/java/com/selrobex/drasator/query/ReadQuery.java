/*
 * Extends the query contract with paging, profiling and tests of the query form. It narrows the
 * fluent setters of Query, so chains of dataset, timeout and parameter calls keep the ReadQuery
 * type without casts.
 */
package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A read query: SELECT, CONSTRUCT/DESCRIBE, ASK, PATHS, or a plan query.
 *
 * @param <T> the type of the result of the query
 */
public interface ReadQuery<T extends QueryResult<?>> extends Query<T> {

	/**
	 * Sets the maximum number of results, -1 for no limit.
	 */
	ReadQuery<T> limit(long theLimit);

	/**
	 * Sets the number of results skipped, -1 for none.
	 */
	ReadQuery<T> offset(long theOffset);

	/**
	 * Getters for the values set by limit(long) and offset(long); the setters and getters share a
	 * name and differ only in arity.
	 */
	long limit();

	long offset();

	/**
	 * Runs the query, recording the time and the number of results of each of its operators.
	 *
	 * @param theHandler called at the end of the query
	 * @return the profiled result
	 * @throws QueryExecutionFailure if the query fails
	 */
	ProfiledQueryResult<?, T> profile(OnQueryEnd theHandler) throws QueryExecutionFailure;

	/**
	 * Profiles with a handler that does nothing, so implementations need supply only the handler
	 * form.
	 */
	default ProfiledQueryResult<?, T> profile() throws QueryExecutionFailure {
		return profile(OnQueryEnd.noop());
	}

	boolean isSelect();

	boolean isGraph();

	boolean isAsk();

	boolean isPath();

	/**
	 * @return whether the query is a plan written as text (rather than SPARQL)
	 */
	default boolean isPlan() {
		// False unless an implementation overrides it, so SPARQL-based queries need not.
		return false;
	}

	/**
	 * Narrowed return types let a chain such as dataset(d).limit(10) compile without a cast; hint
	 * is not narrowed and still returns Query<T>.
	 */
	@Override
	ReadQuery<T> dataset(Dataset theDataset);

	@Override
	ReadQuery<T> timeout(long theTimeout);

	@Override
	ReadQuery<T> parameter(String theName, Object theObj);

	@Override
	ReadQuery<T> parameter(String theName, Value theValue);

	@Override
	ReadQuery<T> parameter(String theName, URI theURI);

	@Override
	ReadQuery<T> parameter(String theName, int theValue);

	@Override
	ReadQuery<T> parameter(String theName, long theValue);

	@Override
	ReadQuery<T> parameter(String theName, float theValue);

	@Override
	ReadQuery<T> parameter(String theName, double theValue);

	@Override
	ReadQuery<T> parameter(String theName, short theValue);

	@Override
	ReadQuery<T> parameter(String theName, boolean theValue);

	@Override
	ReadQuery<T> parameter(String theName, byte theValue);

	@Override
	ReadQuery<T> parameter(String theName, String theValue);

	@Override
	ReadQuery<T> parameter(String theName, Date theValue);

	@Override
	ReadQuery<T> parameter(String theName, GregorianCalendar theValue);
}
