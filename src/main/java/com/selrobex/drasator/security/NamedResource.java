package com.selrobex.drasator.security;

/**
 * A security resource which has a name, e.g. a user, a role or a database.
 */
public interface NamedResource extends Resource {

	/**
	 * The name of the resource
	 */
	String name();
}
