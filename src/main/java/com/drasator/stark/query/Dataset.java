/*
 * Describes which graphs a query or update reads and writes, as four immutable sets of graph
 * resources plus an optional insert graph.
 */
package com.drasator.stark.query;

import com.drasator.stark.Resource;

import java.util.Optional;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The dataset of a query: its default graphs (FROM), named graphs (FROM NAMED), excluded graphs, and for
 * updates the graphs removed from and inserted into by default.
 */
public interface Dataset {

    @Nonnull
    ImmutableSet<Resource> defaultGraphs();

    @Nonnull
    ImmutableSet<Resource> namedGraphs();

    @Nonnull
    ImmutableSet<Resource> excludedGraphs();

    @Nonnull
    ImmutableSet<Resource> defaultRemoveGraphs();

    @Nonnull
    Optional<Resource> defaultInsertGraph();

    /**
     * Whether the dataset names no graph.
     */
    default boolean isEmpty() {
        // True only when all four sets are empty and no insert graph is set; a dataset holding
        // just one excluded graph is not empty.
        return defaultGraphs().isEmpty() && namedGraphs().isEmpty() && excludedGraphs().isEmpty() && defaultRemoveGraphs().isEmpty()
               && !defaultInsertGraph().isPresent();
    }
}
