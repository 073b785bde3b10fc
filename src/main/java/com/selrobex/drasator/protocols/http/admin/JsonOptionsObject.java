/*
 * Gives every option subclass two ways out as JSON. Both hand the object itself to the static
 * helpers of JSON, which the class also inherits.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.protocols.http.JSON;
import com.google.gson.JsonObject;

/**
 * Base of the option objects exchanged as JSON bodies between the HTTP client and the server: the fields of the
 * subclass are the members of the JSON object.
 */
public abstract class JsonOptionsObject extends JSON {

	/**
	 * @return this object as a JSON object
	 */
	public JsonObject toJsonObject() {
		return JSON.toJson(this);
	}

	/**
	 * @return this object as a JSON string
	 */
	public String toJsonString() {
		// Calls the inherited static toJsonString with this; the argument list differs, so this is
		// not a recursive call.
		return toJsonString(this);
	}
}
