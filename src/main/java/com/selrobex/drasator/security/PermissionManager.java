package com.selrobex.drasator.security;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * An interface for managing Drasator user permissions.
 *
 */
public interface PermissionManager {

    /**
     * Add a permission to a role
     */
    void addRolePerm(Permission thePermission) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException;

    /**
     * Delete a permission from a role
     */
    void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    /**
     * Add a permission to a user
     */
    void addUserPerm(final Permission thePermission) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException;

    /**
     * Delete a permission from a user
     */
    void deleteUserPerm(Permission thePermission) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    /**
     * Get the permissions for a given username
     *
     * @param theUser the username
     * @return a collection of permissions
     */
    Collection<Permission> getUserPerms(String theUser) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    /**
     * Get the effective role permissions for a given username
     *
     * @param theUser the username
     * @return a collection of permissions
     */
    Collection<Permission> getEffectiveUserPerms(String theUser) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    /**
     * Get the permissions for a given role
     *
     * @param theRole the role
     * @return a collection of permissions
     */
    Collection<Permission> getRolePerms(String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    /**
     * Return the server's valid resource name pattern.  IT is used by {@link com.selrobex.drasator.security.ResourceType}s as a regular expression to define what
     * names of resources can be accessed.  For example, when creating a permission on a resource of type RESOURCE,
     * the pattern is used to define what valid RESOURCE names can be used.  This pattern affects all resource types.
     * NOTE:  Patterns only apply to the default drasator implementations.  If security is plugged out or moved to
     * another implementation, the patter is useless.
     */
    Pattern getValidResourceNamePattern() throws DrasatorSecurityException;
}
