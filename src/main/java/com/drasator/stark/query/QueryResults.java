package com.drasator.stark.query;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Functions over query results.
 */
public final class QueryResults {

    private QueryResults() {
        throw new AssertionError();
    }

    /**
     * The elements of the result in a list; the result is consumed and closed.
     */
    @Nonnull
    public static <T> List<T> toList(@Nonnull final QueryResult<T> theResult) {
        try {
            final List<T> aList = new ArrayList<>();
            theResult.forEachRemaining(aList::add);
            return aList;
        }
        finally {
            theResult.close();
        }
    }
}
