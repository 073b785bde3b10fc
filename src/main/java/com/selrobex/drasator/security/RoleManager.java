package com.selrobex.drasator.security;

import java.util.Collection;

/**
 * An interface for managing Drasator roles.
 */
public interface RoleManager {

	/**
	 * Create a new role
	 */
	void addRole(String theRoleName) throws DrasatorSecurityException;

	/**
	 * Delete a role. Unless forced, a role that is assigned to users or holds permissions is not deleted.
	 */
	void deleteRole(String theRoleName, boolean isForce) throws DrasatorSecurityException;

	/**
	 * Return the names of all the roles
	 */
	Collection<String> getAllRoles() throws DrasatorSecurityException;

	/**
	 * Return the names of the users to which the role is assigned
	 */
	Collection<String> getUsersWithRole(String theRoleName) throws DrasatorSecurityException;
}
