/*
 * Parses a JSON string once, in the constructor, into an option object of the given class and
 * holds it. getObject returns that same instance each time.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.protocols.http.JSON;

/**
 * A JSON body read back into its option object.
 *
 * @param <T> the type of the option object
 */
public final class JsonSerializableOptions<T extends JsonOptionsObject> {

	private final T mObject;

	/**
	 * Parses the JSON string as an object of the given class (with the adapters of {@link JSON}).
	 */
	public JsonSerializableOptions(final String theJson, final Class<T> theClass) {
		mObject = JSON.fromJsonString(theJson, theClass);
	}

	public T getObject() {
		return mObject;
	}
}
