/*
 * Adds a namespaces accessor to a statement result, and a helper that drains the rest of it into a
 * set.
 */
package com.drasator.stark.query;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The result of a graph query: statements, with the namespaces of the query.
 */
public interface GraphQueryResult extends QueryResult<Statement> {

    @Nonnull
    Namespaces namespaces();

    /**
     * The rest of the statements in a set; the result is consumed and closed.
     */
    @Nonnull
    default Set<Statement> toGraph() {
        try {
            // LinkedHashSet keeps the order statements arrived in and drops repeats; the finally
            // closes the result even when iteration throws.
            final Set<Statement> aGraph = new LinkedHashSet<>();
            forEachRemaining(aGraph::add);
            return aGraph;
        }
        finally {
            close();
        }
    }
}
