package com.selrobex.drasator.graphql;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.GraphqlErrorHelper;
import graphql.language.SourceLocation;
import graphql.org.antlr.v4.runtime.RecognitionException;

import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A GraphQLError used in various places in DRASATOR's Graphql implmentation.
 */
public class GraphQLGenericError implements GraphQLError {
    /**
     * message used when no message is given
     */
    private static final String PREFIX = "GraphQL Error";

    /**
     * The error's message
     */
    private final String message;

    /**
     * the error's location
     */
    private final List<SourceLocation> locations;


    /** the type of error  that we have.*/
    private final ErrorType errorType;

    /**
     * Internal constructor using the invalid syntax error type
     *
     * @param sourceLocations the locations of the error
     * @param msg the error Message
     */
    private GraphQLGenericError(ImmutableList<SourceLocation> sourceLocations, String msg) {
        // Errors built without an explicit type are reported as InvalidSyntax.
        this(sourceLocations, msg, ErrorType.InvalidSyntax);
    }

    /** internal constructor
     * @param msg the error Message
     * @param sourceLocations the locations of the error
     * @param errorType the error type
     */
    private GraphQLGenericError(ImmutableList<SourceLocation> sourceLocations, String msg, ErrorType errorType) {
        // A null message is replaced by the fixed text GraphQL Error, so getMessage never returns
        // null.
        this.message = msg==null?
                       GraphQLGenericError.PREFIX:
                       msg;
        // The public factories always pass immutable lists, so callers cannot change the locations
        // later.
        this.locations = sourceLocations ;
        // A null error type fails at construction with a NullPointerException.
        this.errorType = Preconditions.checkNotNull(errorType,"Error type cannot be null");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SourceLocation> getLocations() {
        return this.locations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorType getErrorType() {
        return this.errorType;
    }

    @Override
    public String toString() {
        // The error type is left out of this text.
        return "GraphQLError{" +
                "message=" + this.message +
                " ,locations=" + this.locations +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode both go through the library helper, so equal errors always share a
        // hash code.
        return GraphqlErrorHelper.equals(this, o);
    }

    @Override
    public int hashCode() {
        return GraphqlErrorHelper.hashCode(this);
    }

    /**
     * Create an error from an exception.
     *
     * the Exception is expected to correspond to a JAVA parser exception
     *
     * @param parseException the parse exception
     * @return error for given parseException
     */
    public static GraphQLGenericError create(Exception parseException) {
        String msg = parseException.getMessage() ;

        // Only an ANTLR recognition failure as the cause yields a location. The line and column
        // come from the offending token.
        if (parseException.getCause() instanceof RecognitionException) {
            RecognitionException recognitionException = (RecognitionException) parseException.getCause();

            // A recognition exception without a message is reported as Syntax error.
            msg = recognitionException.getMessage() ==null?
                  "Syntax error":
                  recognitionException.getMessage();
            SourceLocation sourceLocation = new SourceLocation(recognitionException.getOffendingToken().getLine(),
                                recognitionException.getOffendingToken().getCharPositionInLine());

            return GraphQLGenericError.create(msg, sourceLocation);
        }
        // no more specific error is available, so the exception's message is used as is
        return GraphQLGenericError.create(msg);
    }

    /**
     * Create an error from a simple message.
     *
     * @param msg the Error message
     * @return error for given msg
     */
    public static GraphQLGenericError create(String msg) {
        // No location is attached, and the type defaults to InvalidSyntax.
        return new GraphQLGenericError(ImmutableList.of(),
                                       msg
                                      );
    }

    /**
     * Create an error using a simple message to report an error.
     *
     * @param msg the Error message
     * @param location the location where the error occurred
     * @return error for given msg and parser location
     */
    public static GraphQLGenericError create(String msg, SourceLocation location) {
        // A null location fails here, because ImmutableList rejects null elements.
        return new GraphQLGenericError(ImmutableList.of(location),
                                       msg
                                      );
    }


    /**
     * Create an error using a simple message to report an error.
     *
     * @param msg the Error message
     * @param locations the locations where the error occurred
     * @return error for given msg and parser locations
     */
    public static GraphQLGenericError create(String msg, List<SourceLocation> locations) {
        // The list is copied, so later changes by the caller do not reach the error. A null
        // element fails the copy.
        return new GraphQLGenericError(ImmutableList.copyOf(locations),msg);
    }

    /**
     * Create an error using a simple message to report an error.
     *
     * @param msg the Error message
     * @param locations the locations where the error occurred
     * @param errorType the type of error that occurred
     * @return error for given msg and parser locations
     */
    public static GraphQLGenericError create(String msg, List<SourceLocation> locations, ErrorType errorType) {
        return new GraphQLGenericError(ImmutableList.copyOf(locations),msg, errorType);
    }

    /**
     * Create an error using a simple message to report an error.
     *
     * @param msg the Error message
     * @param errorType the type of error that occurred
     * @return error for given msg
     */
     public static GraphQLGenericError create(String msg, ErrorType errorType) {
        // Takes an explicit type with no locations, for errors not tied to a place in the query.
        return new GraphQLGenericError(ImmutableList.of(),msg, errorType);
     }

}
