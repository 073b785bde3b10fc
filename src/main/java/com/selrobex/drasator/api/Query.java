package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Represents a Query (of some type) that can be executed against a {@link Connection}
 */
public interface Query<T> {

	/**
	 * The default {@link #getID() ID} for the query
	 */
	public static final String NO_ID = "";

	/**
	 * A constant representing no timeout
	 */
	public static final long NO_TIMEOUT = -1;

	/**
	 * Execute the query against its {@link Connection}
	 *
	 * @return the result of the query's execution
	 * @throws DrasatorException if there is an error during execution
	 */
	public T execute() throws DrasatorException;

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, Value theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, int theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, long theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, float theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, double theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, short theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, boolean theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, byte theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, String theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, Date theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, GregorianCalendar theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, URI theValue);

	/**
	 * Add or overwrite a parameter
	 *
	 * @param theName the name of the parameter
	 * @param theValue the value to apply
	 * @return the {@link Query}, having applied the parameter binding
	 */
	public Query<T> parameter(String theName, Object theValue);

	/**
	 * Returns a map of parameter names and their associated values.
	 *
	 * @return a immutable map of parameter names and their associated values.
	 */
	public default Map<String, Value> parameters() {
		// No parameters by default. Implementations that keep bindings must override this to
		// expose them.
		return ImmutableMap.of();
	}

	/**
	 * Returns a map of hints and their associated values.
	 *
	 * @return a immutable map of hint names and their associated values.
	 */
	public Map<String, String> hints();

	/**
	 * Explain the query
	 *
	 * @return a query representing the query evaluation plan
	 * @throws DrasatorException
	 * @deprecated Retrieve a verbose explain by setting the explain option accordingly.
	 */
	@Deprecated
	public default String explain(boolean theVerbose) throws DrasatorException {
		return explain(Options.of(ExplainOptions.VERBOSE, Boolean.valueOf(theVerbose)));
	}

	/**
	 * Explain the query
	 *
	 * @return a query representing the query evaluation plan
	 * @throws DrasatorException
	 */
	public String explain(Options theOptions) throws DrasatorException;

	/**
	 * Explain the query
	 *
	 * @return a query representing the query evaluation plan
	 * @throws DrasatorException
	 */
	public default String explain() throws DrasatorException {
		// The no-argument form always asks for the non-verbose plan.
		return explain(Options.of(ExplainOptions.VERBOSE, Boolean.FALSE));
	}

	/**
	 * Set the {@link com.drasator.stark.query.Dataset} against which the query will be executed
	 * @param theDataset the dataset to use
	 * @return the {@link Query}, having applied the dataset
	 */
	public Query<T> dataset(Dataset theDataset);

	/**
	 * Returns the {@link com.drasator.stark.query.Dataset} against which the query will be executed
	 *
	 * @return the dataset to use
	 */
	public default Dataset dataset() {
		// Returns the NO_DATASET sentinel rather than null when no dataset has been set.
		return Datasets.NO_DATASET;
	}

	/**
	 * Set whether the query is run with reasoning over inferred information
	 * @return the {@link Query}, having applied the reasoning setting
	 */
	public Query<T> reasoning(boolean theReasoning);

	/**
	 * Return whether the query is to be executing with regards to inferred informationg
	 * @return whether reasoning is enabled
	 */
	public boolean isReasoningEnabled();

	/**
	 * Set which reasoning schema should be applied
	 * @param theSchema the schema to apply
	 * @return the {@link Query}, having applied the reasoning schema
	 */
	public Query<T> schema(String theSchema);

	/**
	 * Return the reasoning schema to be used
	 * @return the reasoning schema
	 */
	public String getSchema();

	/**
	 * Set the ID for the query
	 */
	public Query<T> id(String theID);

	/**
	 * Get the ID for the query
	 */
	public String getID();

	/**
	 * Get the timeout value for this query
	 *
	 * @return the timeout value for the query, {@link #NO_TIMEOUT} if none is set.
	 */
	public default long timeout() {
		// The default is NO_TIMEOUT (-1). This is a different sentinel from
		// AdminConnection.NO_TIMEOUT, which is Long.MAX_VALUE.
		return NO_TIMEOUT;
	}

	/**
	 * Set the timeout, in milliseconds, for the query
	 *
	 * @param theTimeout the new timeout, in milliseconds, for the query
	 * @return the {@link Query}, having applied the timeout time
	 */
	public Query<T> timeout(long theTimeout);

	/**
	 * Return a meaningful string identifying the query
	 * @return the query identifier
	 */
	public String toString();

	/**
	 * Returns the string value of the query
	 *
	 * @return the query
	 */
	public String queryString();

	/**
	 * Every query shares this fixed tag-scheme base unless an implementation overrides it.
	 */
	public default String baseURI() {
		return "tag:drasator:api:";
	}

    /**
     * Add or overwrite a hint
     *
     * @param theName the name of the hint
     * @param theValue the value to apply
     * @return the {@link Query}, having applied the hint
     */
	@Nonnull
    public Query<T> hint(@Nonnull String theName, String theValue);
}
