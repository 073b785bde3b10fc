/*
 * Lists running queries, looks them up and kills them by id. An unknown id is an error for both
 * lookup and kill, not a null or a no-op.
 */
package com.selrobex.drasator;

import java.util.Collection;

/**
 * Lists and kills the queries running in the server.
 */
public interface QueryManager {

	/**
	 * @return the queries running now
	 */
	Collection<QueryInfo> getAllQueries() throws DrasatorException;

	/**
	 * @param theID the id of the query
	 * @return the running query
	 * @throws DrasatorException if there is no running query with that id
	 */
	QueryInfo getQuery(String theID) throws DrasatorException;

	/**
	 * @param theID      the id of the query
	 * @param theVerbose whether the plan of the query is to be rendered in full
	 * @return the running query
	 * @throws DrasatorException if there is no running query with that id
	 */
	default QueryInfo getQuery(final String theID, final boolean theVerbose) throws DrasatorException {
		// By default the verbose flag is ignored and the result is the same as getQuery(String).
		// An implementation has to override this to render the plan in full.
		return getQuery(theID);
	}

	/**
	 * Stop a running query.
	 *
	 * @param theID the id of the query
	 * @throws DrasatorException if there is no running query with that id
	 */
	void killQuery(String theID) throws DrasatorException;
}
