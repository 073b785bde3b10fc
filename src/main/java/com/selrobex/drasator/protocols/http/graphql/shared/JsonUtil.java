/*
 * Converts between JSON text and string-keyed maps with Jackson. Parse and write failures are
 * rethrown as an unchecked RuntimeException.
 */
package com.selrobex.drasator.protocols.http.graphql.shared;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class JsonUtil {

	public static String toJson(final Map<String, Object> theMap) {
		try {
			// Output is indented for readability.
			return new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(theMap);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	public static Map<String, Object> fromJson(final String theJson) {
		// Null, empty or whitespace-only input yields an immutable empty map instead of a parse
		// error.
		if (theJson == null || theJson.trim().length() == 0) {
			return Collections.emptyMap();
		}

		try {
			final ObjectMapper mapper = new ObjectMapper();
			// Nested objects and arrays come back as Jackson's default maps and lists.
			return mapper.readValue(theJson, Map.class);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
