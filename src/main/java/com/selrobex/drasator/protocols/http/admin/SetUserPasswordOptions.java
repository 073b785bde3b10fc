/*
 * Request body for changing a user's password, carrying the current and the new password as JSON;
 * the admin endpoints read it on users/{name}/pwd.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a request changing a password: the current and the new password.
 */
public final class SetUserPasswordOptions extends JsonOptionsObject {

	/**
	 * Gson reads and writes this field under the name current_password. The new password keeps its
	 * plain field name, password.
	 */
	@SerializedName("current_password")
	private String currentPassword;

	private String password;

	public String getCurrentPassword() {
		return currentPassword;
	}

	public void setCurrentPassword(final String theCurrentPassword) {
		currentPassword = theCurrentPassword;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String thePassword) {
		password = thePassword;
	}
}
