/*
 * Bean for the body of a user-creation request; Gson maps the fields username, password and
 * superuser by their names, and the password is kept as a char array. A missing superuser member
 * leaves the flag false.
 */
package com.selrobex.drasator.protocols.http.admin;

/**
 * The body of a request creating a user: name, password and whether the user is a super user.
 */
public final class CreateUserOptions extends JsonOptionsObject {

	private String username;

	private char[] password;

	private boolean superuser;

	public String getUsername() {
		return username;
	}

	public void setUsername(final String theUsername) {
		username = theUsername;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(final char[] thePassword) {
		password = thePassword;
	}

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(final boolean theSuperuser) {
		superuser = theSuperuser;
	}
}
