/*
 * Defines callbacks for a streaming JSON walk. Each container callback decides whether to descend
 * and with which state and handler, and scalars are reported together with the live parser. Every
 * method defaults to doing nothing, so an implementation overrides only the events it needs and
 * skips all containers otherwise.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * The callbacks of {@link JsonTraversal}: one for each object, array and scalar value met while
 * the JSON is read, given the state of the enclosing container. An object or an array can be
 * entered with a new state and handler, or skipped.
 *
 * @param <StateT> the state carried through the traversal
 */
public interface JsonHandler<StateT> {

    /**
     * An object starts, under the given field name (null in an array or at the root).
     *
     * @return the state and handler for the object's members, or null to skip the object
     */
    default Pair<StateT, JsonHandler<StateT>> handleObject(StateT state, String fieldName) {
        // Because the default returns null, a handler that does not override this skips every
        // nested object.
        return null;
    }

    /**
     * An array starts, under the given field name (null in an array).
     *
     * @return the state and handler for the array's elements, or null to skip the array
     */
    default Pair<StateT, JsonHandler<StateT>> handleArray(StateT state, String fieldName) {
        return null;
    }

    /**
     * A scalar value (a string, a number, a boolean or null), whose token is the parser's current
     * one.
     */
    default void handleValue(StateT state, String fieldName, JsonToken token, JsonParser parser) throws IOException {
    }

    /**
     * The object entered with this handler and state ends.
     */
    default void finish(StateT state) {
    }
}
