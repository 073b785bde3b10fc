package com.drasator.stark.query;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The result of a select query: its variables and its solutions.
 */
public interface SelectQueryResult extends QueryResult<BindingSet> {

    /**
     * The variables of the result, in their order.
     */
    @Nonnull
    List<String> variables();
}
