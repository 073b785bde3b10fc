package com.selrobex.drasator.security;

import com.selrobex.drasator.ServerUserManager;

import java.util.stream.Stream;

/**
 * The security manager of the server: users, roles and permissions, with the checks of the security policy.
 */
public interface DrasatorSecurityManager extends ServerUserManager, RoleManager, PermissionManager {

	/**
	 * Add the given permissions, each for the subject type it names. Nothing is added unless all of them can be.
	 */
	void addPermissions(Stream<Permission> thePermissions) throws DrasatorSecurityException;

	/**
	 * Delete a permission, whatever its subject type; wildcards in it delete every permission they cover
	 */
	void deletePermission(Permission thePermission) throws DrasatorSecurityException, SecurityManagerException;
}
