package com.drasator.stark.query.io;

/**
 * Writes the results of ask queries.
 */
public interface BooleanQueryResultWriter extends QueryResultWriter<Boolean> {
}
