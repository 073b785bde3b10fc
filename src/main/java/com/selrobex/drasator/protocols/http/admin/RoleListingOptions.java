/*
 * The list of role names, under the member roles; it is null when the body has no such member.
 */
package com.selrobex.drasator.protocols.http.admin;

import java.util.List;

/**
 * The roles of a user.
 */
public final class RoleListingOptions extends JsonOptionsObject {

	private List<String> roles;

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(final List<String> theRoles) {
		roles = theRoles;
	}
}
