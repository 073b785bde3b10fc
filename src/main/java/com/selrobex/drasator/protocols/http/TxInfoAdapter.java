/*
 * Gson adapter that writes a TxInfo as a flat JSON object and reads it back into an
 * ImmutableTxInfo. The id travels as the UUID's string form and the status as its constant name,
 * so both sides must share the TxStatus constants.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.ImmutableTxInfo;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.TxStatus;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * Writes and reads a {@link TxInfo}: <code>{"id", "db", "user", "startTime", "status"}</code>.
 */
final class TxInfoAdapter implements JsonSerializer<TxInfo>, JsonDeserializer<TxInfo> {

	@Override
	public JsonElement serialize(final TxInfo theInfo, final Type theType, final JsonSerializationContext theContext) {
		final JsonObject aObj = new JsonObject();
		aObj.addProperty("id", theInfo.getID().toString());
		aObj.addProperty("db", theInfo.getDB());
		aObj.addProperty("user", theInfo.getUser());
		aObj.addProperty("startTime", theInfo.getStartTime());
		// A null status is written as a JSON null instead of failing on name().
		aObj.addProperty("status", theInfo.getStatus() == null ? null : theInfo.getStatus().name());
		return aObj;
	}

	@Override
	public TxInfo deserialize(final JsonElement theJson, final Type theType, final JsonDeserializationContext theContext) throws JsonParseException {
		final JsonObject aObj = theJson.getAsJsonObject();
		// id is required: when it is missing, get returns null and the read fails. A missing
		// startTime reads as -1, and a missing or null db, user or status reads as null.
		return new ImmutableTxInfo(UUID.fromString(aObj.get("id").getAsString()),
		                           string(aObj, "db"),
		                           string(aObj, "user"),
		                           aObj.has("startTime") ? aObj.get("startTime").getAsLong() : -1,
		                           string(aObj, "status") == null ? null : TxStatus.valueOf(aObj.get("status").getAsString()));
	}

	private static String string(final JsonObject theObj, final String theKey) {
		// A missing member and an explicit JSON null both give null, since getAsString on a JSON
		// null would throw.
		return theObj.has(theKey) && !theObj.get(theKey).isJsonNull() ? theObj.get(theKey).getAsString() : null;
	}
}
