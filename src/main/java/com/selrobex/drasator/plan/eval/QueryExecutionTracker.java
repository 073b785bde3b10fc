package com.selrobex.drasator.plan.eval;

import java.util.Collection;

/**
 * Tracks the named (stored) queries an execution is evaluating, nested one in another, so that a
 * query reaching itself again is detected instead of recursing without end.
 */
public interface QueryExecutionTracker {

	/**
	 * Records that the evaluation of the named query starts.
	 *
	 * @param name the name of the query
	 * @return false, and nothing is recorded, if the query is already being evaluated (a cycle)
	 */
	boolean enterQuery(String name);

	/**
	 * Records that the evaluation of the named query, entered before, is over.
	 */
	void leaveQuery(String name);

	/**
	 * The names of the queries being evaluated, outermost first.
	 */
	Collection<String> getQueryNames();
}
