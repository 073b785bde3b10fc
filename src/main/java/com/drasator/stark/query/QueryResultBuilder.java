package com.drasator.stark.query;

import javax.annotation.Nonnull;

/**
 * A handler that builds a {@link QueryResult} from what it receives.
 *
 * @param <T> the type of the elements of the result
 */
public abstract class QueryResultBuilder<T> {

    /**
     * The result built.
     */
    @Nonnull
    public abstract QueryResult<T> result();
}
