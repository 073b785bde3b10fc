/*
 * Factory methods for collecting handlers built on CollectingRDFHandler: toSet gathers statements
 * only, while GraphBuilder also exposes the namespaces its superclass holds. Both store statements
 * in a LinkedHashSet, so a repeated statement is kept once and first-seen order is preserved.
 */
package com.drasator.stark.io;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Common {@link RDFHandler handlers}.
 */
public final class RDFHandlers {

    private RDFHandlers() {
        // Throwing here also blocks reflective instantiation of this static-only holder.
        throw new AssertionError();
    }

    /**
     * A handler that collects the statements in a set (in the order they come).
     */
    @Nonnull
    public static CollectingRDFHandler<Set<Statement>> toSet() {
        return new CollectingRDFHandler<>(new LinkedHashSet<>());
    }

    /**
     * A handler that collects a graph and its namespaces.
     */
    @Nonnull
    public static GraphBuilder toGraph() {
        return new GraphBuilder();
    }

    /**
     * Collects the statements and the namespaces reported to it.
     */
    public static final class GraphBuilder extends CollectingRDFHandler<Set<Statement>> {

        private GraphBuilder() {
            // Same backing set as toSet, so graph() and result() give the same statements in
            // arrival order.
            super(new LinkedHashSet<>());
        }

        @Nonnull
        public Set<Statement> graph() {
            return result();
        }

        @Nonnull
        @Override
        public Namespaces namespaces() {
            // Returns the superclass's namespaces unchanged; the override only re-declares the
            // method here as public and @Nonnull.
            return super.namespaces();
        }
    }
}
