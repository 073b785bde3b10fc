package com.drasator.stark.query;

import com.drasator.stark.Resource;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The dataset of a query: its default graphs (FROM), named graphs (FROM NAMED), excluded graphs, and for
 * updates the graphs removed from and inserted into by default.
 */
public interface Dataset {

    @Nonnull
    Set<Resource> defaultGraphs();

    @Nonnull
    Set<Resource> namedGraphs();

    @Nonnull
    Set<Resource> excludedGraphs();

    @Nonnull
    Set<Resource> defaultRemoveGraphs();

    @Nonnull
    Optional<Resource> defaultInsertGraph();
}
