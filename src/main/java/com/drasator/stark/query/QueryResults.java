/*
 * Static helpers that close results without throwing and drain results into lists.
 */
package com.drasator.stark.query;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions over query results.
 */
public final class QueryResults {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryResults.class);

    private QueryResults() {
        throw new AssertionError();
    }

    /**
     * Closes the result, logging a failure instead of throwing it.
     */
    public static void closeQuietly(final QueryResult<?> theResult) {
        // A null result is ignored.
        if (theResult != null) {
            try {
                theResult.close();
            }
            catch (RuntimeException e) {
                LOGGER.warn("Failed to close a query result: {}", e.getMessage());
            }
        }
    }

    /**
     * The elements of the result in a list; the result is consumed and closed.
     */
    @Nonnull
    public static <T> List<T> toList(@Nonnull final QueryResult<T> theResult) {
        try {
            final List<T> aList = new ArrayList<>();
            // Collects the rest in iteration order; the finally closes the result even when
            // iteration throws.
            theResult.forEachRemaining(aList::add);
            return aList;
        }
        finally {
            theResult.close();
        }
    }
}
