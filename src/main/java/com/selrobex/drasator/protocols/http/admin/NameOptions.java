/*
 * A single name member that Gson reads and writes under the field name.
 */
package com.selrobex.drasator.protocols.http.admin;

/**
 * A name, e.g. the new name of a stored query.
 */
public final class NameOptions extends JsonOptionsObject {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(final String theName) {
		name = theName;
	}
}
