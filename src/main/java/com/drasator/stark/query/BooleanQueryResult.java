/*
 * Presents an ask result as a one-element result; booleanValue() reads that element through
 * next(), so it advances the iterator.
 */
package com.drasator.stark.query;

/**
 * The result of an ask query: a single boolean.
 */
public interface BooleanQueryResult extends QueryResult<Boolean> {

    /**
     * The boolean of the result.
     */
    default boolean booleanValue() {
        return next();
    }
}
