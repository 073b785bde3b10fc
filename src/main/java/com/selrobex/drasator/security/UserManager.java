package com.selrobex.drasator.security;

import java.util.Collection;

/**
 * An interface for managing Drasator users.
 */
public interface UserManager {

	/**
	 * Create a new user
	 *
	 * @param theUsername   the name of the user
	 * @param theSuperuser  whether the user is a superuser
	 * @param thePassword   the password of the user
	 */
	void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorSecurityException;

	/**
	 * Delete a user
	 */
	void deleteUser(String theUsername) throws DrasatorSecurityException;

	/**
	 * Return the names of all the users
	 */
	Collection<String> getAllUsers() throws DrasatorSecurityException;

	/**
	 * Change the password of a user; the current password must be given unless the caller is a superuser
	 */
	void changePassword(String theUsername, char[] theCurrentPassword, char[] theNewPassword) throws DrasatorSecurityException;

	/**
	 * Return the names of the roles assigned to a user
	 */
	Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException;

	/**
	 * Replace the roles of a user with the given ones
	 */
	void setUserRoles(String theUsername, Collection<String> theRoles) throws DrasatorSecurityException;

	/**
	 * Assign a role to a user
	 */
	void addUserRole(String theUsername, String theRoleName) throws DrasatorSecurityException;

	/**
	 * Remove a role from a user
	 */
	void deleteUserRole(String theUsername, String theRoleName) throws DrasatorSecurityException;

	/**
	 * Whether the user is a superuser
	 */
	boolean isSuperUser(String theUsername) throws DrasatorSecurityException;

	/**
	 * Whether the user is enabled (may log in)
	 */
	boolean isUserEnabled(String theUsername) throws DrasatorSecurityException;

	/**
	 * Enable or disable a user
	 */
	void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorSecurityException;

	/**
	 * Whether the user was created automatically (e.g. from a token) rather than by an administrator
	 */
	boolean isUserAutoCreated(String theUsername);
}
