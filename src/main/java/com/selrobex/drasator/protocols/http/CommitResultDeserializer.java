/*
 * Gson adapter that turns a CommitResult into an object with added and removed counts, and back.
 * Reading is lenient: anything that isn't a JSON object gives CommitResult.EMPTY, and each missing
 * count reads as 0, so {"added": 5} becomes 5 added and 0 removed.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.CommitResult;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads (and writes) the result of a commit: <code>{"added": n, "removed": m}</code>. An empty body or a missing
 * count reads as zero.
 */
final class CommitResultDeserializer implements JsonDeserializer<CommitResult>, JsonSerializer<CommitResult> {

	static final String ADDED = "added";
	static final String REMOVED = "removed";

	@Override
	public CommitResult deserialize(final JsonElement theJson, final Type theType, final JsonDeserializationContext theContext) throws JsonParseException {
		// A null, a JSON null, an array or a primitive all give EMPTY instead of an error.
		if (theJson == null || !theJson.isJsonObject()) {
			return CommitResult.EMPTY;
		}
		final JsonObject aObj = theJson.getAsJsonObject();
		// getAsLong throws if a count is present but not a number; only a missing count falls back
		// to zero.
		return new CommitResult(aObj.has(ADDED) ? aObj.get(ADDED).getAsLong() : 0,
		                        aObj.has(REMOVED) ? aObj.get(REMOVED).getAsLong() : 0);
	}

	@Override
	public JsonElement serialize(final CommitResult theResult, final Type theType, final JsonSerializationContext theContext) {
		final JsonObject aObj = new JsonObject();
		aObj.addProperty(ADDED, theResult.getAdded());
		aObj.addProperty(REMOVED, theResult.getRemoved());
		return aObj;
	}
}
