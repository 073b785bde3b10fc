package com.clarkparsia.pellet.api.query;

/**
 * Answers queries.
 */
public interface QueryEngine {

	<ResultType> ResultType execute(Query<ResultType> theQuery);
}
