/*
 * Answer body of users/{name}/superuser, carrying the one flag set from the user manager.
 */
package com.selrobex.drasator.protocols.http.admin;

/**
 * Whether a user is a super user.
 */
public final class SuperUserOptions extends JsonOptionsObject {

	private boolean superuser;

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(final boolean theSuperuser) {
		superuser = theSuperuser;
	}
}
