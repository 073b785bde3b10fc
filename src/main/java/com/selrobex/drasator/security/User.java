/*
 * Adds mutable account state to a permission subject. Each getter has a matching setter, so a
 * store can load a user, change its flags, password hashes or change time, and write it back.
 */
package com.selrobex.drasator.security;

/**
 * A user of the system, with the flags and password hashes stored for it.
 */
public interface User extends PermissionSubject {

	boolean isEnabled();

	void setEnabled(boolean theEnabled);

	boolean isSuperUser();

	void setSuperUser(boolean theSuperUser);

	/**
	 * The bcrypt hash of the user's password, or null if none is known
	 */
	String getHashedPassword();

	void setHashedPassword(String theHashedPassword);

	/**
	 * The SHA-1 hash of the user's password, kept only when the server is configured to store it
	 */
	String getSha1Password();

	void setSha1Password(String theSha1Password);

	/**
	 * When the password was last changed (milliseconds since the epoch), or null if unknown
	 */
	Long getPwChangeTime();

	/**
	 * The setter for getPwChangeTime despite the different name; it takes the same
	 * milliseconds-since-epoch value that the getter returns.
	 */
	void setPwChangedTimestamp(Long theTimestamp);
}
