/*
 * Callback with a single method, handle, that is given the boolean answer.
 */
package com.drasator.stark.query;

/**
 * Receives the result of an ask query.
 */
public interface BooleanQueryResultHandler {

    void handle(boolean theResult);
}
