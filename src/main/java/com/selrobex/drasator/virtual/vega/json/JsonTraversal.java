/*
 * Drives a Jackson streaming parser through JSON and reports objects, arrays and scalar values to
 * a JsonHandler. For each nested container the handler returns the state and handler to use, or
 * null to skip it. visitObjectSequence traverses one top-level object at a time, each with fresh
 * state and a fresh handler, until the parser is closed. It then closes the parser itself.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for iterating over JSON with an interface similar to Jackson's stream parser but via a callback interface.
 *
 * Parse a sequence of objects as element 1, element 2, ...
 */
public class JsonTraversal {

	private static final Logger LOGGER = LoggerFactory.getLogger(JsonTraversal.class);
	private final JsonParser mParser;

	private JsonTraversal(JsonParser parser) {
		this.mParser = parser;
	}

	/**
	 * Consumes tokens up to the end token of the current container; with isRoot set it instead
	 * returns once the first object is complete.
	 */
	private <StateT> void traverseObjectOrArray(StateT state, JsonHandler<StateT> visitor, boolean isRoot) throws IOException {
		while(!mParser.isClosed()) {
			JsonToken t = mParser.nextToken();

			if(t == null) {
				return; //no more tokens even though the parser is not reported as closed
			}
			switch(t) {
				case END_OBJECT:
				case END_ARRAY:
					return;
				case FIELD_NAME:
					// A field name is stepped past to its value; currentName still gives the field
					// name, and is null for array elements.
					t = mParser.nextToken();
					break;
				default:
					break;
			}
			String fieldName = mParser.currentName();
			switch(t) {
				case START_OBJECT:
					Pair<StateT, JsonHandler<StateT>> nextState = visitor.handleObject(state, fieldName);
					if(nextState == null) {
						ignore(mParser, JsonToken.END_OBJECT);
					} else {
						traverseObjectOrArray(nextState.first, nextState.second, false);
						// finish is called on the child handler only after its object is fully
						// read; arrays get no finish call.
						nextState.second().finish(nextState.first);
					}
					// Returning after a root object lets visitObjectSequence start the next object
					// with new state and a new handler.
					if(isRoot) {
						return;
					}
					break;
				case START_ARRAY:
					Pair<StateT, JsonHandler<StateT>> arrayState = visitor.handleArray(state, fieldName);
					if(arrayState == null) {
						ignore(mParser, JsonToken.END_ARRAY);
					} else {
						traverseObjectOrArray(arrayState.first, arrayState.second, false);
					}
					break;
				case VALUE_NULL:
				case VALUE_TRUE:
				case VALUE_FALSE:
				case VALUE_NUMBER_FLOAT:
				case VALUE_NUMBER_INT:
				case VALUE_STRING:
					// The handler reads the value from the parser, which is still positioned on
					// this token.
					visitor.handleValue(state, fieldName, t, mParser);
					break;
			}
		}
	}

	/**
	 * Skips a container whose start token is already consumed, recursing into nested containers so
	 * that only the matching terminator ends the skip.
	 */
	private void ignore(JsonParser mParser, JsonToken terminator) throws IOException {
		while(!mParser.isClosed()) {
			JsonToken t = mParser.nextToken();
			switch(t) {
				case START_OBJECT:
					ignore(mParser, JsonToken.END_OBJECT);
					break;
				case START_ARRAY:
					ignore(mParser, JsonToken.END_ARRAY);
					break;
				default:
					if(t == terminator) {
						return;
					}
					break;
			}
		}
	}

	public static <StateT> void visitObjectSequence(JsonParser parser,
																									Supplier<JsonHandler<StateT>> visitor,
																									Supplier<StateT> initialState) {
		JsonTraversal traversal = new JsonTraversal(parser);
		// An already closed parser yields no callbacks.
		if(parser.isClosed()) return;
		try {
			// Jackson marks a parser closed on reaching end of input, which ends this loop once
			// the last object is read.
			while(!parser.isClosed()) {
				traversal.traverseObjectOrArray(initialState.get(), visitor.get(), true);
			}
		} catch (IOException e) {
			throw new DrasatorException(e);
		} finally {
			// The parser is closed even when traversal fails; a failure while closing is only
			// logged.
			try {
				if(!parser.isClosed()) {
					parser.close();
				}
			} catch (IOException e) {
				LOGGER.info("Failed to close JSON parser", e);
			}
		}
	}
}
