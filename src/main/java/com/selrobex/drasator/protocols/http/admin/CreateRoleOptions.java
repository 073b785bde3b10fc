/*
 * Gson reads and writes the single rolename field, which is also the member name in the JSON body.
 */
package com.selrobex.drasator.protocols.http.admin;

/**
 * The body of a request creating a role (or adding a role to a user): the role name.
 */
public final class CreateRoleOptions extends JsonOptionsObject {

	private String rolename;

	public String getRolename() {
		return rolename;
	}

	public void setRolename(final String theRolename) {
		rolename = theRolename;
	}
}
