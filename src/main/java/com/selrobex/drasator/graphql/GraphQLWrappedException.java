package com.selrobex.drasator.graphql;

import graphql.GraphQLError;
import graphql.language.Node;
import graphql.language.SourceLocation;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * An exception that wraps one or more {@link GraphQLError GraphQL errors}.
 */
public class GraphQLWrappedException extends RuntimeException {
    /**
     * Holds at least one error, because the constructor reads the first one.
     */
    private final ImmutableList<GraphQLError> errors;

    /**
     * Constructs a GraphQLWrappedException instance with the given errors.
     *
     * @param errors the GraphQL errors
     */
    private GraphQLWrappedException(final ImmutableList<GraphQLError> errors) {
        // The first error's text becomes the exception message. An empty list fails here with
        // IndexOutOfBoundsException.
        super(errors.get(0).toString());
        this.errors = errors;
    }

    public List<GraphQLError> getErrors() {
        return this.errors;
    }

    /**
     * Creates an exception instance wrapping the given errors.
     *
     * @param errors the GraphQL errors to wrap
     * @return a wrapped graphql error for the given errors
     */
    public static GraphQLWrappedException create(GraphQLError... errors) {
        return create(ImmutableList.copyOf(errors));
    }

    public static GraphQLWrappedException create(Node locationObj, String msg) {
        // A null node produces an error with no source location.
        List<SourceLocation> location = (locationObj == null) ? ImmutableList.of() : ImmutableList.of(locationObj.getSourceLocation());
        return create(GraphQLGenericError.create(msg, location));
    }

    /**
     * Creates an exception instance  wrapping the given errors.
     *
     * @param errors the GraphQL errors to wrap
     * @return a wrapped graphql error for the given errors
     */
    public static GraphQLWrappedException create(final List<? extends GraphQLError> errors) {
        // The errors are copied, so later changes to the caller's list don't affect this
        // exception.
        return new GraphQLWrappedException(ImmutableList.copyOf(errors));
    }
}
