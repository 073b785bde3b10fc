/*
 * Declares the configurable state of a query: its text, base IRI, dataset, variable bindings,
 * hints, timeout and monitor. Its fluent setters return the query, so settings can be chained
 * before a run. Running and explaining each come in two forms, and the defaults of the short forms
 * pass a no-op handler or a non-verbose flag to the long form, so implementations need supply only
 * the long forms.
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
 * A query (or update) of a database: its text, base IRI, dataset, parameter bindings, hints and timeout, which is
 * run by {@link #execute()}.
 *
 * @param <T> the type of the result of the query
 */
public interface Query<T> {

	/**
	 * @return the id of the query, or an empty string
	 */
	String getID();

	String getQueryString();

	String getBaseIRI();

	Dataset getDataset();

	/**
	 * Setters return Query<T> so that calls chain; ReadQuery and UpdateQuery narrow the return
	 * type of some of them.
	 */
	Query<T> dataset(Dataset theDataset);

	/**
	 * @return the values bound to the variables of the query, by name
	 */
	Map<String, Value> getParameters();

	/**
	 * Java picks the overload from the static type of the argument, so a boxed Integer goes to
	 * this Object form rather than the int one, because subtyping is tried before unboxing.
	 */
	Query<T> parameter(String theName, Object theObj);

	Query<T> parameter(String theName, Value theValue);

	Query<T> parameter(String theName, URI theURI);

	Query<T> parameter(String theName, int theValue);

	Query<T> parameter(String theName, long theValue);

	Query<T> parameter(String theName, float theValue);

	Query<T> parameter(String theName, double theValue);

	Query<T> parameter(String theName, short theValue);

	Query<T> parameter(String theName, boolean theValue);

	Query<T> parameter(String theName, byte theValue);

	Query<T> parameter(String theName, String theValue);

	Query<T> parameter(String theName, Date theValue);

	Query<T> parameter(String theName, GregorianCalendar theValue);

	/**
	 * Sets a hint of the query; a null value removes it.
	 */
	Query<T> hint(String theName, String theValue);

	/**
	 * @return the hints of the query, by name
	 */
	Map<String, String> getHints();

	/**
	 * @return the timeout of the query in milliseconds, or -1 if not set
	 */
	long getTimeout();

	Query<T> timeout(long theTimeout);

	void setMonitor(ExecutionMonitor theMonitor);

	ExecutionMonitor getMonitor();

	/**
	 * Runs the query.
	 *
	 * @return the result
	 * @throws QueryExecutionFailure if the query fails
	 */
	default T execute() throws QueryExecutionFailure {
		// Implementations need override only the handler form; this default supplies a handler
		// that does nothing.
		return execute(OnQueryEnd.noop());
	}

	/**
	 * Runs the query; the handler is called when the query ends (when its result is closed).
	 *
	 * @param theHandler called at the end of the query
	 * @return the result
	 * @throws QueryExecutionFailure if the query fails
	 */
	T execute(OnQueryEnd theHandler) throws QueryExecutionFailure;

	/**
	 * @return the plan of the query
	 * @throws QueryExecutionFailure if the query cannot be planned
	 */
	default String explain() throws QueryExecutionFailure {
		// Delegates to the long form with the details of the plan left out.
		return explain(false);
	}

	/**
	 * @param theVerbose whether to give the details of the plan
	 * @return the plan of the query
	 * @throws QueryExecutionFailure if the query cannot be planned
	 */
	String explain(boolean theVerbose) throws QueryExecutionFailure;
}
