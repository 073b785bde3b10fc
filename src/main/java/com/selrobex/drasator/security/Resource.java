package com.selrobex.drasator.security;

import com.drasator.stark.IRI;

/**
 * A resource of the security system: a user, a role, a role assignment, a permission or a secured object. Each has a
 * type and an IRI that identifies it in the security index.
 */
public interface Resource {

	/**
	 * The identifier of the resource
	 */
	IRI id();

	/**
	 * The type of the resource
	 */
	SecurityResourceType type();
}
